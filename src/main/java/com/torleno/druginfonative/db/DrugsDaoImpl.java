/*
 * Reads the drug database for summaries, class groupings, monograph details and what's-new lists.
 * Customer password, subscription and expiration-notice calls go to two delegate DAOs that share
 * this DAO's preferences name and cryptor. Each query method opens the database through the base
 * class, copies the whole cursor into plain objects and closes it in a finally block. Because open
 * is called before the try, a failed open skips close. Subclasses must supply getCryptorPackage.
 */
package com.torleno.druginfonative.db;

import android.content.Context;
import android.util.Log;

import com.torleno.commonandroid.db.BaseDaoImpl;
import com.torleno.commonandroid.db.ContentMetadataDao;
import com.torleno.commonandroid.db.CustomerAccessDao;
import com.torleno.commonandroid.db.CustomerAccessDaoImpl;
import com.torleno.commonandroid.db.CustomerPassword;
import com.torleno.commonandroid.db.DaoException;
import com.torleno.commonandroid.db.SubscriptionDao;
import com.torleno.commonandroid.db.SubscriptionDaoImpl;
import com.torleno.commonandroid.db.SubscriptionDetails;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public abstract class DrugsDaoImpl extends BaseDaoImpl implements DrugsDao, 
																 ContentMetadataDao, 
																 CustomerAccessDao,
																 SubscriptionDao
{

    static final String PREFS_NAME = "DrugsDaoImpl";      // saved preference info
	
	static final String DB_ASSET_NAME = "iMDX.zip";
    static final String DB_FILE_PATH = "/data/data/%s/databases/";
    static final String DB_FILE_NAME = "iMDX.sqlite";
    
	/**
	 * Marker inside SQL_DRUG_SUMMARY: fetchDrugSummary replaces it with nothing, and
	 * fetchDrugSummaryById replaces it with an id filter.
	 */
	static final String IN_CLAUSE_TOKEN = "in-clause";

    // IN_CLAUSE_TOKEN is replaced by an optional id filter
    static final String SQL_DRUG_SUMMARY =
              "select d.drug_id, d.title name, g.title generic_name\n" +
              "  from drug_idx d, drug_generic_name g\n" +
              " where d.drug_id = g.drug_id\n" +
              "   " + IN_CLAUSE_TOKEN + "\n" +
              " order by lower(d.title)";
    
    /**
     * Ordered by lowercase class title; fetchClassSummary groups consecutive rows by class id, so
     * each class's rows need to arrive together.
     */
    static final String SQL_CLASS_SUMMARY =
              "select c.class_id, c.title classname, d.drug_id\n" +
           	 "  from drug_class_idx c, drug_class_int d\n" +
             " where c.class_id = d.class_id\n" +
             " order by lower(c.title)"; 
              
    /**
     * Takes one parameter, the drug id. It leaves out rows with a null or empty monograph and the
     * section titled Generic Names, and orders by section then subsection.
     */
    static final String SQL_DRUG_DETAIL =
              "select dm.sub_section_id, s.title section, ss.title subsection, ss.section_id, dm.monograph\n" +
              "  from drug_mono dm, drug_sub_section ss, drug_section s\n" +
               " where dm.drug_id = ? and dm.sub_section_id = ss.sub_section_id\n" +
               "   and ss.section_id = s.section_id\n" +
               "   and dm.monograph is not null\n" +
               "   and dm.monograph != ''\n" +
               "   and s.title != 'Generic Names'\n" +
               "order by ss.section_id, ss.sub_section_id";

    static final String KEY_LAST_UPDATE = "last_update";    // preferences key to fetch/persist last update

    static final String WHATS_NEW_ADDED = "v_drug_whats_new_added";
    static final String WHATS_NEW_DELETED = "v_drug_whats_new_deleted";

    CustomerAccessDaoImpl customerAccessDao;
    SubscriptionDaoImpl subscriptionDao;

	/**
	 * Both delegates are given this DAO's preferences name; setContext later hands them the
	 * context again.
	 */
	public DrugsDaoImpl() {
		customerAccessDao = new CustomerAccessDaoImpl();
		customerAccessDao.setContext(context);
		customerAccessDao.setPreferencesName(PREFS_NAME);

		subscriptionDao = new SubscriptionDaoImpl();
		subscriptionDao.setContext(context);
		subscriptionDao.setPreferencesName(PREFS_NAME);
	}

	@Override
	protected String getDbAssetName() {
		return DB_ASSET_NAME;
	}

	@Override
	protected String getDbFilePath() {
		return DB_FILE_PATH;
	}

	@Override
	protected String getDbFileName() {
		return DB_FILE_NAME;
	}

	@Override
	protected DaoException newDaoException(String msg, Throwable t) {
		return new DrugsDaoException(msg, t);
	}

	@Override
	protected String getAboutTablename() {
		return "drug_about";
	}

    // pass the Context to the delegate DAOs
    @Override
    public void setContext(Context context) {
    		super.setContext(context);
    		// Passes this.context after super.setContext, so the delegates receive whatever the
    		// base class stored.
    		customerAccessDao.setContext(this.context);
    		subscriptionDao.setContext(this.context);
    }

	@Override
	protected void initCryptor() {
		// Runs the base initialization first, then hands the resulting cryptor field to both
		// delegates; every delegate call below runs this method beforehand.
		super.initCryptor();
		
		customerAccessDao.setCryptor(cryptor);
		subscriptionDao.setCryptor(cryptor);
	}

    @Override
	public List<DrugSummaryInfo> fetchDrugSummary() {
    		// With the marker replaced by an empty string only whitespace remains, so every joined
    		// drug is returned.
    		String sql = SQL_DRUG_SUMMARY.replace(IN_CLAUSE_TOKEN, "");
    		return fetchDrugSummaryQuery(sql);
    }
    
	@Override
	public List<DrugSummaryInfo> fetchDrugSummaryById(List<Long> idList) {
		// Ids are written into the SQL as literal numbers: idList [3, 7] gives "and d.drug_id in
		// (3,7)" in place of the marker.
		StringBuilder sb = new StringBuilder();
		sb.append("and d.drug_id in (");
		int i = 0;
		for (Long currentId : idList) {
			sb.append(String.valueOf(currentId));
			// A comma follows every id except the last, since i equals size - 1 only on the final
			// element.
			if (i < idList.size() - 1) {
				sb.append(",");
			}
			++i;
		}
		sb.append(")");
		
		// now update the query
		String sql = SQL_DRUG_SUMMARY.replace(IN_CLAUSE_TOKEN, sb.toString());

		// query and return
		return fetchDrugSummaryQuery(sql);	    		
    }

    /**
     * Columns are read by position (0 drug id, 1 name, 2 generic name), matching the select list
     * of SQL_DRUG_SUMMARY.
     */
    List<DrugSummaryInfo> fetchDrugSummaryQuery(String sql) {
    	open();
    	List<DrugSummaryInfo> summaries = new ArrayList<DrugSummaryInfo>();
        try {
            Cursor cursor = sqlDb.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                DrugSummaryInfo summary = new DrugSummaryInfo();
                summary.setId(cursor.getLong(0));
                summary.setName(cursor.getString(1));
                summary.setGenericName(cursor.getString(2));
                summaries.add(summary);
            }
            cursor.close();
            
        } catch (SQLiteException e) {
            throw new DrugsDaoException("fetch drug summary", e);

        } finally {
        		close();
        }
        Log.i(getClass().getSimpleName(), "drug list size= " + summaries.size());
        return summaries;	
    }
	
    /**
     * Gets summary of all drug classes and all drugs associated with each class
     *
     * @return Abbreviated drug class information
     */
    @Override
	public List<DrugClassSummaryInfo> fetchClassSummary() {
    	open();
        List<DrugClassSummaryInfo> classSummaries = new ArrayList<DrugClassSummaryInfo>();
        try { 
            Cursor cursor = sqlDb.rawQuery(SQL_CLASS_SUMMARY, null);

            DrugClassSummaryInfo currentClassSummary = null;
            while (cursor.moveToNext()) {
                // A new group starts whenever the class id differs from the previous row's.
                // Example: rows (1,A,10), (1,A,11), (2,B,10) give class 1 with drugs 10 and 11,
                // then class 2 with drug 10.
                if (currentClassSummary == null || currentClassSummary.getId() != cursor.getLong(0)) {
                    if (currentClassSummary != null) {
                        // admit the DrugClassSummary of the prior group
                        classSummaries.add(currentClassSummary);
                    }
                    // new group
                    currentClassSummary = new DrugClassSummaryInfo();
                    currentClassSummary.setId(cursor.getLong(0));
                    currentClassSummary.setName(cursor.getString(1));
                }
                // add the current drug ID to the DrugClassSummary
                currentClassSummary.addDrugId(cursor.getLong(2));
            }
            // The final group is never added inside the loop, so it is added here; with no rows
            // the list stays empty.
            if(currentClassSummary != null){
            	// admit the last group
            	classSummaries.add(currentClassSummary);
            }
            cursor.close();
            
        } catch (SQLiteException e) {
            throw new DrugsDaoException("fetch drug summary", e);

        } finally {
        		close();
        }
        Log.i(getClass().getSimpleName(), "drugclass list size= " + classSummaries.size());
        return classSummaries;
    }

    /**
     * fetch detail for a single drug
     */
	@Override
	public List<DrugDetail> fetchDrugDetail(long drugId) {
		open();
        List<DrugDetail> details = new ArrayList<DrugDetail>();
        try {
            // The drug id is bound as a string for the single placeholder in SQL_DRUG_DETAIL.
            Cursor cursor = sqlDb.rawQuery(SQL_DRUG_DETAIL,
                    new String[]{String.valueOf(drugId)});
            while (cursor.moveToNext()) {
                DrugDetail detail = new DrugDetail();
           		detail.setId(drugId);		// NOTE: results provide "sub_section" id which is not the "drug id"!
           		detail.setSubsectionId(cursor.getLong(0));
           		detail.setSectionName(cursor.getString(1));
           		detail.setSubsectionName(cursor.getString(2));
           		detail.setSectionId(cursor.getLong(3));
           		detail.setMonograph(cursor.getString(4));
                details.add(detail);
            }
            cursor.close();
            
        } catch (SQLiteException e) {
            throw new DrugsDaoException("fetch drug detail", e);
            
        } finally {
        		close();
        }
        Log.i(getClass().getSimpleName(), "drug detail size= " + details.size());
        return details;		
	}
	
	@Override
    public String fetchLastUpdate() {
    	return fetchKeyValue(KEY_LAST_UPDATE);
    }
    
	@Override
    public void persistLastUpdate(String newUpdateString) {
    	// The stored value is read before it is overwritten and is passed to persistKeyValue along
    	// with the new one.
    	String lastUpdateFilename = fetchLastUpdate();
    	persistKeyValue(KEY_LAST_UPDATE, newUpdateString, lastUpdateFilename);
    }
    
	@Override
	public List<String> fetchWhatsNewAdded() {
        return fetchWhatsNew(WHATS_NEW_ADDED);
	}
	@Override
	public List<String> fetchWhatsNewDeleted() {
        return fetchWhatsNew(WHATS_NEW_DELETED);
	}
	
    // TODO: push to super if shared
    List<String> fetchWhatsNew(String whatsNewTableName) {
    	open();
        List<String> titles = new ArrayList<String>();
        try {
        	String query = "select title from " + whatsNewTableName;
            Cursor cursor = sqlDb.rawQuery(query, null); 
            while (cursor.moveToNext()) {
            	titles.add(cursor.getString(0));
            }
            cursor.close();
            
        } catch (SQLiteException e) {
            throw new DrugsDaoException("fetch whatsnew", e);
            
        } finally {
        		close();
        }
        return titles;	
    }	
    
        
	/***** * * * * * * * Customer password methods * * * * * *****/
    
	@Override
	public String fetchCurrentPassword() {
		// Makes sure the delegate holds the current cryptor before it reads or writes.
		initCryptor();
		return customerAccessDao.fetchCurrentPassword();
	}

	@Override
	public void persistCurrentPassword(String currentPassword) {
		initCryptor();
		customerAccessDao.persistCurrentPassword(currentPassword);
	}

	@Override
	public CustomerPassword fetchPasswordDetail(String password) {
        // The lookup runs on this DAO's open database handle, and the result is computed before
        // the finally block closes it.
        open();
        try {
        		return customerAccessDao.fetchPasswordDetail(sqlDb, password);
        } catch (SQLiteException e) {
            throw new DrugsDaoException("fetch password detail", e);
        } finally {
            close();
        }
	}

	@Override
	public void persistPasswordExpiration(String currentPassword) {
		initCryptor();
        // initCryptor runs before open; the delegate writes through the open handle, which is
        // closed whether or not the write fails.
        open();
        try {
        	customerAccessDao.persistPasswordExpiration(sqlDb, currentPassword);
        } catch(SQLiteException e) {
        		throw new DrugsDaoException("persist password expiration for " + currentPassword, e);
        } finally {
            close();
        }
    }
    
    /***** * * * * * * * Subscription methods only * * * * * *****/
	
	@Override
	public SubscriptionDetails fetchSubscription() {
		initCryptor();
		return subscriptionDao.fetchSubscription();
	}

	@Override
	public void persistSubscription(SubscriptionDetails subscriptionDetails) {
		initCryptor();
		subscriptionDao.persistSubscription(subscriptionDetails);
	}
	

	/***** * * * * * * * * expiration shown methods * * * * * *****/
    
	@Override
	public boolean wasExpirationTextShownToday(Context context) {
		// The check goes to the customer access delegate with the caller's context instead of this
		// DAO's stored one.
		initCryptor();
		
		return customerAccessDao.wasExpirationTextShownToday(context);
	}

	@Override
	public void markExpirationTextShownToday(Context context) {
		initCryptor();

		customerAccessDao.markExpirationTextShownToday(context);
	}

	/**
	 * Declared abstract again so each concrete DAO must name the package its cryptor uses; the
	 * customer app's subclass returns its fixed package name.
	 */
	@Override
	public abstract String getCryptorPackage();
}
