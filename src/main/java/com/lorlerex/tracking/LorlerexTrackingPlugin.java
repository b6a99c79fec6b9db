package com.lorlerex.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Lorlerex Conversion Call Helper Class.
 *
 * <p>
 * This helper class generates the required URLs and sends Lorlerex HTTP
 * requests for conversion tracking purposes.
 * </p>
 *
 * <p>
 * You need to have a site and zone ID from Lorlerex to track your conversion.
 * Then you can choose the host you wish to use. (default is webo.solution.lorlerex.fr)
 * Optionally, you can make the request conditional on if the conversion has
 * been tracked before or not to prevent accidental multiple tracking of the
 * same conversion.
 * </p>
 *
 */
public class LorlerexTrackingPlugin
{

	/**
	 * Invoice ID for the conversion.
	 */
	public String invoiceId;

	/**
	 * Client-side ID for the conversion, usually the user's ID.
	 */
	public String clientId;

	/**
	 * Total amount for the conversion.
	 */
	public Number totalAmount;

	/**
	 * Total number of items for the conversion, such as in the shopping cart
	 * of the user or the unique number of products.
	 */
	public Number numberOfItems;

	/**
	 * Lorlerex Site ID. Enter the ID exactly as you got it from your Lorlerex contact.
	 */
	public int site;

	/**
	 * Lorlerex Conversion Zone ID. Enter the ID exactly as you got it from your Lorlerex contact.
	 */
	public int zone;

	/**
	 * File and folder location on server.
	 * Ask for this information from your Lorlerex contact.
	 */
	public String customPath = "/fcgi-bin/dispatch.fcgi";

	/**
	 * Preference on user tracking ID. Default is Google AID.
	 * <p>Set this to true to send no device ID and rely on the IP address instead.</p>
	 */
	public Boolean useIpTracking = false;

	/**
	 * Custom name-value data in a Map object.
	 */
	private Map<String, Object> _customParameters = new HashMap<String, Object>();

    /**
     * Android Activity context
     */
    private Context _context;

	/**
	 * The server host used for this tracking.
	 */
	private String _host = "webo";

	/**
	 * Conversion storage helper, used for tracking.
	 */
    ConversionURLStorageHelper _conversionUrlStorageHelper;



	//****************************************************************************************************************
	//				 PUBLIC METHODS
	//****************************************************************************************************************



	/**
	 * Constructor with the default host (webo.solution.lorlerex.fr)
	 *
	 * @param context The Android Activity context
	 * @param site Site ID for Lorlerex. Required.
	 * @param zone Zone ID for Lorlerex. Required.
	 */
	public LorlerexTrackingPlugin(Context context, int site, int zone)
	{
		this.site = site;
		this.zone = zone;
		this._context = context;
		init();
	}



	/**
	 * Constructor with a custom host for the Lorlerex endpoint.
	 *
	 * @param context Android application context
	 * @param site Site ID for Lorlerex. Required.
	 * @param zone Zone ID for Lorlerex. Required.
	 * @param host The host name for this tracking, without HTTP prefix.
	 */
	public LorlerexTrackingPlugin(Context context, int site, int zone,
                                  String host)
	{
		this.site = site;
		this.zone = zone;
        this._host = host;
		this._context = context;
		// Must run after _host and _context are set: init reads _host for the domain check and the
		// storage helper passes _context to SQLiteOpenHelper.
		init();
	}



	/**
	 * Add a custom parameter for this conversion.
	 *
	 * @param key Key of the custom data, which you will define.
	 * @param value Value of the custom data, which you will also define.
	 */
	public void addCustomParameter(String key, Object value)
	{
		_customParameters.put(key, value);
	}



	/**
	 * Call this method when you want to track the conversion.
	 * The conversion is only tracked once for every user by default.
	 */
	public void conversionPing()
	{
		conversionPing(false);
	}



	/**
	 * Conversion ping method prevents accidental multiple conversion
	 * using an internal SQLite database.
	 *
	 * Call this method when you want to track the conversion.
	 *
	 * @param repeatable if true, the conversion is tracked every time this
	 * method is called. If not, then the conversion is conditionally tracked
	 */
	public void conversionPing(Boolean repeatable)
	{
		// The history URL leaves out the device ID, the random ca value and the custom parameters,
		// so pings that differ only in those count as the same conversion.
		String conversionURLForHistoryMatching = generateTrackingURLForHistoryMatching();

		// repeatable must not be null, because comparing it with false unboxes it.
		if ( repeatable == false
				&& _conversionUrlStorageHelper.doesConversionUrlExist(conversionURLForHistoryMatching) )
		{
			Log.v("LorlerexTrackingPlugin", "This conversion URL was called already and is not repeatable. Skipping...");
			return;
		}

		// The URL is stored only after the request succeeds, so two calls made before the first
		// one completes will both send.
		executeAsyncRequest();
	}



	/**
	 * Call this method when you want to track the conversion.
	 * The request is always called, unless the conversion has been
	 * tracked before by that user.
	 */
	public void trackerPingUnique()
	{
		conversionPing(false);
	}



	/**
	 * Call this method when you want to track the conversion.
	 * The conversion is always called every time this method is executed.
	 */
	public void trackerPing()
	{
		conversionPing(true);
	}



	//****************************************************************************************************************
	//				 PRIVATE METHODS
	//****************************************************************************************************************


	/**
	 * Init method called from any constructor. Prepares the storage helper
	 * and the host.
	 */
	private void init()
	{
		_conversionUrlStorageHelper = new ConversionURLStorageHelper();

		// a host without a domain gets the default Lorlerex domain appended
		if ( _host.indexOf(".") == -1 )
		{
			_host = _host + ".solution.lorlerex.fr";
		}
	}


	/**
	 * Generate a URL for the purpose of URL-based history matching
	 * which uses all data param in the request.
	 *
	 * @return generated url
	 */
	private String generateTrackingURLForHistoryMatching()
	{
		// URL format
		String bUrl = "http://%s%s?a.si=%s&a.A=co&a.cp=%s&g.ism=1&a.iid=%s&a.cid=%s&a.re=%s&a.inu=%s";

		// insert datas into URL
		bUrl = String.format( bUrl,
                _host,
				customPath,
				this.site,
				this.zone,
				(invoiceId == null ? "" : this.invoiceId),
				(clientId == null ? "" : this.clientId),
				(totalAmount == null ? "" : this.totalAmount),
				(numberOfItems == null ? "" : this.numberOfItems)
		);

		return bUrl;
	}


	/**
	 * Generate a URL with all parameters added.
	 *
	 * @return generated url
	 */
	private String generateTrackingURL()
	{
		// URL format
		String bUrl = "http://%s%s?a.A=co&a.si=%s&a.cp=%s&g.ism=1&g.did=%s&a.iid=%s&a.cid=%s&a.re=%s&a.inu=%s&ca=%s%s";

		String deviceId = "";

		// useIpTracking must not be null, because comparing it with false unboxes it.
		if ( this.useIpTracking == false )
		{
			// This runs from doInBackground, which keeps the blocking AdvertisingIdClient lookup
			// off the main thread, where that call is rejected.
			deviceId = getDeviceId();
			if ( deviceId == null || deviceId.equals("null") )
			{
				deviceId = "";
			}
		}

		// insert datas into URL
		bUrl = String.format( bUrl,
                this._host,
				this.customPath,
				this.site,
				this.zone,
				deviceId,
				(invoiceId == null ? "" : Uri.encode(this.invoiceId)),
				(clientId == null ? "" : Uri.encode(this.clientId)),
				(totalAmount == null ? "" : this.totalAmount),
				(numberOfItems == null ? "" : this.numberOfItems),
				String.valueOf( Math.floor( Math.random() * 1000000) ),
				getCustomParameterString()
		);

		// ca is a random whole number formatted from a double, such as "483920.0", so each request
		// URL differs.
		return bUrl;
	}


	/**
	 * Generates a custom parameter string for use in the URL
	 * filters are added if possible.
	 *
	 * @return custom parameter string e.g. &a.opt=age:25,sex:m
	 */
	private String getCustomParameterString()
	{
		// The prefix is always present, so an empty map still ends the URL with "&a.opt=".
		String customParameterString = "&a.opt=";
		String clean_value = "";

		Boolean hasHandledFirstParameter = false;
		Iterator<Entry<String, Object>> itr_parameters = _customParameters.entrySet().iterator();

		// Loop through the custom data and filter values as needed
		while( itr_parameters.hasNext() )
		{
			Entry<String, Object> parameter = itr_parameters.next();

			try {
				// A null value throws NullPointerException here, which the catch below does not
				// handle.
				clean_value = parameter.getValue().toString();

				if ( clean_value.equals("true") ) { clean_value = "1"; }
				else if ( clean_value.equals("false") ) { clean_value = "0"; }
				else
				{
					// If encoding fails, clean_value keeps the unencoded toString() result.
					clean_value = URLEncoder.encode( clean_value, "UTF-8" );
				}
			}
			catch (UnsupportedEncodingException e) {
			}

			// Keys are not URL-encoded. Pairs follow HashMap iteration order, not insertion order,
			// e.g. "age:25,sex:m".
			customParameterString += 	(hasHandledFirstParameter ? "," : "") +
					parameter.getKey() +
					":" +
					clean_value;

			hasHandledFirstParameter = true;
		}

		return customParameterString;
	}



	/**
	 * Returns the Google AID, or the doubled Android ID when the AID is unavailable,
	 * with dashes removed.
	 */
	private String getDeviceId()
	{
		String useAID = "";
		try
		{
            Log.d("LorlerexTrackingPlugin", "Getting Google AID.");
            useAID = AdvertisingIdClient.getAdvertisingIdInfo(this._context).getId();
        }catch(IllegalStateException e)
        {
            Log.e("LorlerexTrackingPlugin", "Error retrieving Google AID, have you placed the necessary metatag in AndroidManifest.xml? Falling back to device ID.",e);
        }catch(GooglePlayServicesRepairableException e)
        {
            Log.d("LorlerexTrackingPlugin", "Google Play Services is disabled or requires an update. Falling back to device ID.");
        }catch(IOException e)
        {
            Log.d("LorlerexTrackingPlugin", "Google AID is unavailable on this version of Google Play Services. Falling back to device ID.");
        }catch(GooglePlayServicesNotAvailableException e)
        {
            Log.d("LorlerexTrackingPlugin", "Google Play Services is entirely not available on this device. Falling back to device ID.");
        }

        // This is reached when the AID lookup threw or returned an empty ID. Doubling a
        // 16-character Android ID gives 32 characters, the same length as an AID with its dashes
        // removed.
        if( useAID.length() == 0 )
        {
            // Fallback to Android ID
            String deviceId = Settings.Secure.getString(this._context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            useAID = deviceId + deviceId;
        }

		// An AID is a 36-character UUID, which becomes 32 hex characters once its four dashes are
		// removed.
		useAID = useAID.replace("-", "");

		return useAID;
	}



	/**
	 * Begin an asynchronous task to execute the request
	 * without blocking the main thread of the application.
	 */
	private void executeAsyncRequest()
	{
		// The task builds both URLs when it runs, so field changes made right after a ping still
		// affect what gets sent and stored.
		new GetResponseFromFcgiTask().execute(this);
	}



	/**
	 * Asynchronous task to execute the Lorlerex tracking request
	 * without blocking the main thread.
	 */
	private class GetResponseFromFcgiTask extends AsyncTask<LorlerexTrackingPlugin, Void, Boolean>
	{
		private String historyMatchUrl = null;
		private String conversionUrl = null;



		@Override
		protected Boolean doInBackground(LorlerexTrackingPlugin... wboTrackers)
		{
			LorlerexTrackingPlugin wboTracker = wboTrackers[0];

			// This is rebuilt from the current field values, so it can differ from the URL checked
			// in conversionPing if fields changed in between.
			historyMatchUrl = wboTracker.generateTrackingURLForHistoryMatching();
			conversionUrl = wboTracker.generateTrackingURL();

			HttpGet request = new HttpGet( conversionUrl );

			HttpClient client = new DefaultHttpClient();
			int responseCode;

			// Try to execute the request
			try
			{
				Log.v("LorlerexTrackingPlugin", "Calling URL: " + conversionUrl );

				HttpResponse httpResponse = client.execute(request);
				// Only 200 to 204 count as success. Redirects, errors and exceptions store
				// nothing, so a non-repeatable conversion is sent again on the next call.
				responseCode = httpResponse.getStatusLine().getStatusCode();

				// Check response, so we can store the correct information
				if( responseCode >= 200 && responseCode <= 204 ) {
					return true;
				}
			}
			catch (IOException e)
			{
				// a failed request counts as no success
			}
			finally
			{
				client.getConnectionManager().shutdown();
			}

			return false;
		}



		/**
		 * Post execute is called on the main thread
		 * We store the URL if the request was successful
		 */
		protected void onPostExecute( Boolean success )
		{
			if ( success )
			{
				// This runs on the main thread, so the database write happens there.
				_conversionUrlStorageHelper.addConversionUrl(historyMatchUrl);
			}
		}
	}


	/**
	 * Storage helper to keep track of successful conversions.
	 * Implemented solely for conversions right now
	 */
	private class ConversionURLStorageHelper extends SQLiteOpenHelper
	{
		private static final int DATABASE_VERSION = 1;
		private static final String DATABASE_NAME = "wcm_data";

		// Table Names
		private static final String TABLE_TRACKED_CONVERSION_URLS = "tracked_conversion_urls";

		/**
		 * The column has no unique constraint, so repeatable pings add duplicate rows. The lookup
		 * only tests whether at least one row exists, so duplicates don't change the result.
		 */
		private static final String KEY_URLS = "conversion_urls";

		// Table Create Statements
		private static final String CREATE_TABLE_CONVERSION_URLS = "CREATE TABLE "
				+ TABLE_TRACKED_CONVERSION_URLS + " (" + KEY_URLS + " TEXT" + ");";



		ConversionURLStorageHelper()
		{
			// This uses the outer _context, so the helper must be built after _context is
			// assigned.
			super(_context, DATABASE_NAME, null, DATABASE_VERSION);
		}



		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(CREATE_TABLE_CONVERSION_URLS);
		}



		/**
		 * This drops all stored history, so raising DATABASE_VERSION makes every past conversion
		 * trackable again.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Drop older table if existed
			db.execSQL( "DROP TABLE IF EXISTS " + TABLE_TRACKED_CONVERSION_URLS );

			// Create tables again
			onCreate(db);

			// Close database
			db.close();
		}



		/**
		 * Add Conversion URL into the database
		 * @param conversionUrl - a type of conversion URL
		 *
		 * @return New Item ID
		 */
		public int addConversionUrl( String conversionUrl)
		{
			SQLiteDatabase db = getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(KEY_URLS, conversionUrl);

			// insert row
			int id = (int) db.insert(TABLE_TRACKED_CONVERSION_URLS, null, values);
			db.close();

			// insert returns -1 on failure. The long row ID is narrowed to int.
			return id;
		}



		/**
		 * Return whether or not a conversion URL exists in the database yet for this device
		 *
		 * @param conversionUrl
		 * URL as a string to search for in the conversion table.
		 *
		 * @return true if the conversion URL exists, otherwise false.
		 */
		public Boolean doesConversionUrlExist( String conversionUrl )
		{
			SQLiteDatabase db = getReadableDatabase();

			Boolean bReturn = false;

			// The match is exact on the whole URL. Any change to the host, path, parameter order
			// or number formatting (10 versus 10.0) makes a past conversion look new.
			Cursor cursor = db.query(TABLE_TRACKED_CONVERSION_URLS, new String[] { KEY_URLS },
					KEY_URLS + "=?",
					new String[] { conversionUrl }, null, null, null, null);

			if(cursor != null)
			{
				if(cursor.getCount() > 0)
				{
					bReturn = true;
				}
			}

			cursor.close();
			// The database is closed after each call, and the helper reopens it on the next get
			// call.
			db.close();

			return bReturn;
		}
	} // end ConversionURLStorageHelper Class
}
