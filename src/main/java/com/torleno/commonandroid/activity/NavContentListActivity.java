package com.torleno.commonandroid.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.torleno.commonandroid.R;
import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.commonandroid.util.PrefUtil;
import com.torleno.commonandroid.util.StreamToFileWriter;
import com.torleno.druginfonative.InfoActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple class to provide basic navigation for items in a list.  This can be used to provide 
 * table of contents of help or other like information.  It extends BaseBackMenuActivity.
 * The items are provided through setItems() or resetListAdapter().  Clicking an item opens
 * its activity, its html asset, its html content or the privacy policy page, in that order
 * of preference.
 * The NavContentListActivity is also responsible of handling
 * Parameterized content for Html assets.
 */

public class NavContentListActivity extends BaseBackMenuActivity implements AdapterView.OnItemClickListener {
	static final String TITLE = "extra.title";
	List<ContentItem> contentItems;
	ItemListAdapter itemListAdapter;
	ListView itemListView;

	AppCompatTextView bottomTextView;
	// the more icon when there is drill down or details
	static int moreIconId;


	public static void setMoreIconResource(int id) {
		moreIconId = id;
	}
	/**
	 * set the items to be displayed because this could happen after creation allow resetting this.
	 * @param inContentItems
	 */
	public void setItems(List<ContentItem> inContentItems) {
		contentItems = inContentItems;

	}
	public List<ContentItem> getItems() {
		return contentItems;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(this.getClass().getSimpleName(), "onCreate");
		super.onCreate(savedInstanceState);
		// this will default the icon to right pointing chevron not being in a base class incase
		// something use only the interface Provided by this class.
		setMoreIconResource(R.drawable.chevron_right);
		getIntentWithExtras(getIntent());
		itemListAdapter = getListAdapter(contentItems);
		setContentView(getRelativeLayout());
	}

	private void getIntentWithExtras(Intent inIntent) {
		Bundle extras;
		String titleStr;
		// get the title value if available
		if (inIntent != null && inIntent.getExtras() != null) {
			extras = inIntent.getExtras();
			titleStr = (String) extras.get(TITLE);
			if (titleStr != null){
				setTitle(titleStr);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> inParent, View inView, int inPosition,
			long inId) {
		ContentItem clickedItem = contentItems.get(inPosition);
		if (clickedItem.getActivity() != null) {
			Intent intent = new Intent(this, clickedItem.getActivity());
			if (getIntent() != null && getIntent().getExtras() != null) {
				intent.putExtras(getIntent());
			}
			intent.putExtra(TITLE, clickedItem.getLeft());
			startActivity(intent);
		} else if (clickedItem.getHtmlAssetName() != null){
			initItemFromHtmlAssetName(clickedItem);
		} else if (clickedItem.getHtmlContent() != null){
			Intent intent = new Intent(this, HtmlActivity.class);
			if (getIntent() != null && getIntent().getExtras() != null) {
				intent.putExtras(getIntent());
			}
			intent.putExtra(HtmlActivity.CONTENT, clickedItem.getHtmlContent());
			intent.putExtra(HtmlActivity.TITLE, clickedItem.getLeft());
			startActivity(intent);
		} else if (clickedItem.getUrl() != null) {
			Intent intent = new Intent(this, InfoActivity.PrivacyPolicy.class);
			intent.putExtra(HtmlActivity.URL, "https://www.vendor.example/privacy");
			startActivity(intent);
		}
	}


	protected void initItemFromHtmlAssetName(final ContentItem contentItem) {

		Intent intent = new Intent(this, HtmlActivity.class);
		if (getIntent() != null && getIntent().getExtras() != null) {
			intent.putExtras(getIntent());
		}
		intent.putExtra(HtmlActivity.ASSET_NAME, contentItem.getHtmlAssetName());
		intent.putExtra(HtmlActivity.TITLE, contentItem.getLeft());
		if (contentItem.getTokenReplacements() != null) {
			intent.putExtra(HtmlActivity.TOKEN_REPLACEMENTS, (Serializable) contentItem.getTokenReplacements());
		}
		startActivity(intent);
		
	}

	/**
	 * 
	 * @return a relative Layout which contains the list view
	 */
	public RelativeLayout getRelativeLayout() {
		RelativeLayout rl;
		RelativeLayout.LayoutParams rlParams;
		bottomTextView = new AppCompatTextView(this);
		rl = new RelativeLayout(this);
		rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rlParams.setMargins(20, 0, 0, 0);
		rl.addView(itemListView, rlParams);
		
		RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		bottomParams.addRule(RelativeLayout.BELOW, itemListView.getId());
		bottomParams.setMargins(50, 50, 50, 10);
		bottomParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rl.addView(bottomTextView, bottomParams);

		return rl;
	}

	/**
	 * 
	 * @param inContentItems set the content and get an adapter created
	 * @return
	 */
	public ItemListAdapter getListAdapter(List<ContentItem> inContentItems) {
		ItemListAdapter adapter = new ItemListAdapter(this, inContentItems);
		itemListView = new ListView(this);
		itemListView.setAdapter(adapter);
		itemListView.setOnItemClickListener(this);
		return adapter;
	}

	/**
	 * reset the list adapter to the items that are provided
	 * @param allList
	 */
	public void resetListAdapter(List<ContentItem> allList) {

		// The list held is cleared unless it is the one given, which is copied below.
		if (contentItems != null && contentItems != allList) {
			contentItems.clear();
		}

		contentItems = new ArrayList<NavContentListActivity.ContentItem>();
		contentItems.addAll(allList);
		itemListAdapter = getListAdapter(allList);
		setContentView(getRelativeLayout());
	}

	public static class ItemListAdapter extends ArrayAdapter<ContentItem> {

		Context context;
		List<ContentItem> list;

		public ItemListAdapter(Context inContext, List<ContentItem> inList) {
			super(inContext, -1, inList);
			context = inContext;
			list = inList;
		}

		/**
		 * Return 0 if there is no list otherwise call super.getCount()
		 *
		 * @return
		 */
		@Override
		public int getCount() {
			if (list == null) {
				return 0;
			} else {
				return super.getCount();
			}
		}

		/**
		 * get a row for a given position. Set the item of the ItemView which is the row at the position
		 * 	to the item from getItem(inPosition).
		 * @return
		 */
		@Override
		public View getView(int inPosition, View inView, ViewGroup inParent) {
			ContentItem item = getItem(inPosition);
			ItemView itemView;
			if (inView != null && inView instanceof ItemView) {
				itemView = (ItemView) inView;
			} else {
				itemView = new ItemView(context);
			}
			itemView.setItem(item);
			return itemView;
		}
	}

	/**
	 *  simple class to generate a single row layout for the ListView
	 */
	public static class ItemView extends RelativeLayout {
		ContentItem item;
		AppCompatTextView leftText;
		AppCompatTextView rightText;
		ImageView moreView;

		public ItemView(Context inContext) {
			super(inContext);

			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			LayoutInflater inflater = (LayoutInflater) this.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.item_layout, null);

			addView(view, lp);

			DeviceUtil deviceUtil;
			leftText = view.findViewById(R.id.left_text);
			leftText.setTextSize(20f);
			rightText = view.findViewById(R.id.right_text);
			rightText.setTextSize(20f);
			deviceUtil = new DeviceUtil();
			int pixelWidth = (int) deviceUtil.convertDeviceIndependentToPhysical(inContext, 24f);
			moreView = view.findViewById(R.id.img_view);
			moreView.setMinimumWidth(pixelWidth);
			moreView.setMinimumHeight(pixelWidth);
		}
			public void setItem(ContentItem inItem) {
			item = inItem;
			leftText.setText(inItem.getLeft());
			if (inItem.getRight() != null) {
				rightText.setVisibility(View.VISIBLE);
				rightText.setText(inItem.getRight());
			} else {
				rightText.setVisibility(View.GONE);
			}

			if(inItem.getActivity() != null || inItem.getHtmlAssetName() != null ||
				inItem.getHtmlContent() !=null || inItem.getUrl() != null ) {
				moreView.setVisibility(View.VISIBLE);
			} else {
				moreView.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Class which represents a single item in the list
	 *
	 */
	public static class ContentItem {
		// the items which represent the left and right side of the a row in the list
		String leftSideValue;
		String rightSideValue;

		Map<String, String> tokenReplacements;

		// the link to  a new Activity if it exists
		Class activityClass;
		// link information if the link is an Asset String
		String htmlAssetName;
		// link information if the link is HTML which sometimes is needed
		String htmlContent;
		// link information if the link is an URL String
		String urlValue;

		public ContentItem(String inLeft, String inRight, Class inClass, String inAssetName, String inHtmlContent, String inUrl) {
			super();
			setLeft(inLeft);
			setRight(inRight);
			setActivity(inClass);
			setHtmlAssetName(inAssetName);
			setHtmlContent(inHtmlContent);
			setUrl(inUrl);
		}

		public void addTokenReplacement(String inToken, String inReplacement) {
			if (tokenReplacements == null) {
				tokenReplacements = new HashMap<String, String>();
			}
			tokenReplacements.put(inToken, inReplacement);
		}

		public Map<String, String> getTokenReplacements() {
			return tokenReplacements;
		}

		public void setLeft(String inValue) {
			leftSideValue = inValue;
		}
		public String getLeft() {
			return leftSideValue;
		}

		public void setRight(String inValue) {
			rightSideValue = inValue;
		}
		public String getRight() {
			return rightSideValue;
		}

		public void setActivity(Class inValue) {
			activityClass = inValue;
		}
		public Class getActivity() {
			return activityClass;
		}

		public void setHtmlAssetName(String inValue) {
			htmlAssetName = inValue;
		}
		public String getHtmlAssetName() {
			return htmlAssetName;
		}

		public void setHtmlContent(String inValue) {
			htmlContent = inValue;
		}
		public String getHtmlContent() {
			return htmlContent;
		}

		public void setUrl(String inValue) {
			urlValue = inValue;
		}
		public String getUrl() {
			return urlValue;
		}

	}


	public static class HtmlActivity extends BaseBackMenuActivity {
		private static final String EULA_DISCLAIMER = "Eula_Disclaimer.htm";
		public static final String CONTENT = "content";
		public static final String ASSET_NAME = "asset";
		public static final String URL = "url";
		public static final String TITLE = "title";
		public static final String TOKEN_REPLACEMENTS = "tokenMap";
		private static final int VIEW_ID_SCROLL_TO_BOTTOM = 111;
		private String assetName;

		private WebView webView;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			Log.i(this.getClass().getSimpleName(), "onCreate");
			super.onCreate(savedInstanceState);
			FrameLayout frameLayout;
			FrameLayout.LayoutParams frameLayoutParams;
			String content, asset;

			Intent intent = getIntent();
			asset = (String) intent.getExtras().get(ASSET_NAME);
			assetName = asset;
			content = (String) intent.getExtras().get(CONTENT);
			String title = (String) intent.getExtras().get(TITLE);
			String url = (String) intent.getExtras().get(URL);
			Map<String, String> tokenMap = (Map<String, String>) intent.getExtras().get(TOKEN_REPLACEMENTS);
			if (title != null) {
				setTitle(title);
			}

			frameLayout = new FrameLayout(this);
			frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			frameLayoutParams.gravity = Gravity.CENTER_VERTICAL;
			if (asset != null) {
				content = updateContent(getContent(asset), tokenMap);
			}

			webView = getWebView(url, content);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.addJavascriptInterface(new WebAppInterface(this), "android");
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView inWebView, String inUrl) {
					if (inUrl.startsWith("mailto:")) {
						Intent i = new Intent(Intent.ACTION_SENDTO,
								Uri.fromParts("mailto", "support@vendor.example", null));
						startActivity(Intent.createChooser(i, "Send email..."));
						return true;
					}
					return false;
				}
			});

			frameLayout.addView(webView, frameLayoutParams);
			// white background
			frameLayout.setBackgroundColor(Color.argb(255, 255, 255, 255));
			setContentView(frameLayout);
		}

		protected WebView getWebView(String urlValue, String contentValue) {

			WebView newView = new WebView(this);
			try {
				if (urlValue != null) {
					newView.loadUrl(urlValue);
				} else {
					// the data base url is set to file:///android_asset/ to enable subsequent references
					// to be relative to that location.  This is especially needed of css.
					newView.loadDataWithBaseURL("file:///android_asset/", contentValue, "text/html", "utf-8", null);
				}
			} catch (Exception ex) {

				newView.loadDataWithBaseURL("file:///android_asset/", contentValue, "text/html", "utf-8", null);
			}
			return newView;
		}


		String updateContent(String inContent, Map<String, String> tokenMap) {
			String outContent;
			if (tokenMap == null) {
				outContent = inContent;
			} else {
				outContent = inContent;
				for (Map.Entry<String, String> entry : tokenMap.entrySet()) {
					outContent = outContent.replace(entry.getKey(), entry.getValue());
				}
			}
			return outContent;
		}

		String getContent(String assetName) {
			String outReturn = null;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream inStream = getAssets().open(assetName);
				StreamToFileWriter writer = new StreamToFileWriter();
				writer.write(inStream, bytes);
				outReturn = bytes.toString("utf-8");
			} catch (UnsupportedEncodingException e) {
				outReturn = e.getMessage();
			} catch (IOException e) {
				outReturn = e.getMessage();
			}
			return outReturn;
		}

		private void markAskedAboutEula() {
			PrefUtil.setValue(this, "eula_show_needed_key", true);
		}

		private void markDeclinedEula() {
			PrefUtil.setValue(this, "eula_decline_key", true);
		}



		@Override
		public void onBackPressed() {
			super.onBackPressed();
		}

		/** Interface exposed to the page's JavaScript as "android" */
		private class WebAppInterface {
			private Context mContext;

			/** Instantiate the interface and set the context */
			public WebAppInterface(Context c) {
				mContext = c;
			}

			@JavascriptInterface
			public void acceptAgreement(String inMessage) {
			}

			@JavascriptInterface
			public void declineAgreement(String inMessage) {
			}
		}

	}
}
