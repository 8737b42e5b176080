package com.torleno.druginfonative.db;

import android.content.Context;

import com.torleno.commonandroid.db.ContentMetadataDao;

import java.util.List;

/**
 * Wraps a DrugsDao and keeps the full drug and class summaries in static fields, which all
 * instances share until clearCachedData() or persistLastUpdate() resets them.
 */
public class CachedDrugsDaoImpl implements DrugsDao, ContentMetadataDao {
	static List<DrugSummaryInfo> cachedDrugSummary;
	static List<DrugClassSummaryInfo> cachedDrugClassSummary;

	DrugsDao sourceDao;
	ContentMetadataDao sourceMetaDao;
	
    // pass the Context on to the source metadata DAO
    @Override
    public void setContext(Context context) {
    		// sourceMetaDao is only set when the source given to setSourceDao is a
    		// ContentMetadataDao; otherwise this call and every metadata method throw
    		// NullPointerException.
    		sourceMetaDao.setContext(context);
    }
	
	// If possible, keep a private reference to peer ContentMetadataDao
	// which is optional if source is ContentMetadataDao
	public void setSourceDao(DrugsDao sourceDao) {
		// Must be called before any fetch or metadata call.
		this.sourceDao = sourceDao;
		if (sourceDao instanceof ContentMetadataDao) {
			sourceMetaDao = (ContentMetadataDao)sourceDao;
		}
	}

	@Override
	public String getDbPathname() {
		return sourceDao.getDbPathname();
	}

	@Override
	public List<DrugSummaryInfo> fetchDrugSummary() {
		synchronized (CachedDrugsDaoImpl.class) {
			if (cachedDrugSummary == null) {
				// A null result is not cached, so the next call asks the source again.
				cachedDrugSummary = sourceDao.fetchDrugSummary();
			}
			// Callers get the cached list itself, so changing it changes the cache for everyone.
			return cachedDrugSummary;
		}
	}

	/**
	 * Does not use or affect cache
	 */
	@Override
	public List<DrugSummaryInfo> fetchDrugSummaryById(List<Long> idList) {
		return sourceDao.fetchDrugSummaryById(idList);
	}

	@Override
	public List<DrugClassSummaryInfo> fetchClassSummary() {
		synchronized (CachedDrugsDaoImpl.class) {
			if (cachedDrugClassSummary == null) {
				cachedDrugClassSummary = sourceDao.fetchClassSummary();
			}
			return cachedDrugClassSummary;
		}
	}

	/**
	 * Does not use or affect cache
	 */
	@Override
	public List<DrugDetail> fetchDrugDetail(long drugId) {
		return sourceDao.fetchDrugDetail(drugId);
	}

	/**
	 * Takes the fetches' lock, so a fetch returns the list it read or filled.
	 */
	public static synchronized void clearCachedData() {
		cachedDrugSummary = null;
		cachedDrugClassSummary = null;
	}

	@Override
	public String fetchLastUpdate() {
		return sourceMetaDao.fetchLastUpdate();
	}

	@Override
	public void persistLastUpdate(String value) {
		// Persist first, then drop the cache, so the next fetch reads the updated data.
		sourceMetaDao.persistLastUpdate(value);

		// clear data to force re-fetch on next access
		clearCachedData();
	}

	@Override
	public String fetchVersion() {
		return sourceMetaDao.fetchVersion();
	}

	@Override
	public String fetchExpiration() {
		return sourceMetaDao.fetchExpiration();
	}

	@Override
	public void persistExpiration(String value) {
		sourceMetaDao.persistExpiration(value);
	}

	@Override
	public List<String> fetchWhatsNewAdded() {
		return sourceMetaDao.fetchWhatsNewAdded();
	}

	@Override
	public List<String> fetchWhatsNewDeleted() {
		return sourceMetaDao.fetchWhatsNewDeleted();
	}
}
