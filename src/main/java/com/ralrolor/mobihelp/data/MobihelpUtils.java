/*
 * Static helpers for an Android help SDK, shared by its screens and services. One group sends
 * request messages (config update, ticket fetch, solution fetch) through RequestHelper; initialize
 * sends the config request first and then a ticket fetch. Another group gathers app, device,
 * battery, storage and network facts into a JSONObject for diagnostics, and hides locale and
 * carrier fields when enhanced privacy mode is on. The rest formats times, adds toolbar and footer
 * views to an activity's content frame, checks connectivity, permissions and manifest components,
 * and clears stored settings and database rows. The only mutable shared state is appPackageInfo,
 * which getDeviceData overwrites; the two required-item lists are fixed at class load.
 */
package com.ralrolor.mobihelp.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.util.Patterns;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.c.DbManager;
import com.ralrolor.mobihelp.c.TicketDao;
import com.ralrolor.mobihelp.exception.MobihelpComponentNotFoundException;
import com.ralrolor.mobihelp.exception.PermissionNotGrantedException;
import com.ralrolor.mobihelp.service.helper.RequestHelper;
import com.ralrolor.mobihelp.service.message.ConfigUpdateRequest;
import com.ralrolor.mobihelp.service.message.FetchSolutionsRequest;
import com.ralrolor.mobihelp.service.message.FetchTicketsRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobihelpUtils
{
    /**
     * Permission names checked in list order by checkRequiredPermissions; each entry is cast to
     * String there.
     */
    private static final List requiredPermissions = new RequiredPermissions();
    /**
     * Component class names that verifyComponentsDeclared expects in the manifest; an entry's list
     * position is its key in that method's SparseBooleanArray.
     */
    private static final List requiredComponents = new MobihelpComponents();
    /**
     * Overwritten on every getDeviceData call and read only within that call.
     */
    private static PackageInfo appPackageInfo;

    /**
     * Linear scan that ignores case and returns the first matching position, or -1 when nothing
     * matches.
     */
    private static int indexOfRequiredComponent( String componentName )
    {
        for( int i = 0; i < requiredComponents.size(); i++ )
        {
            if( ( ( String ) requiredComponents.get( i ) ).equalsIgnoreCase( componentName ) )
                return i;
        }
        return -1;
    }

    /**
     * Parses an RFC 3339 string into a Time in UTC, so any offset in the input is folded into the
     * UTC clock time; for example, 10:00 at +05:30 comes out as 04:30. Null, empty or malformed
     * input throws inside the try and yields an empty string.
     */
    public static String toUtcTimestamp( String timeStamp )
    {
        try
        {
            Time time = new Time( "UTC" );
            time.parse3339( timeStamp );
            return time.format3339( false );
        }
        catch( Exception e )
        {
            return "";
        }
    }

    /**
     * Logging only happens when AppConstants.DEBUG is true, so release builds stay quiet.
     */
    public static void logDebug( String message )
    {
        if( AppConstants.DEBUG )
            Log.d( "MOBIHELP", message );
    }

    /**
     * Sums column 0 over every row from queryUnreadCount and stores the total in settings when
     * settings is given; for example, rows holding 2 and 3 give 5. A null DAO or a null cursor
     * returns 0 and leaves the stored count in settings unchanged.
     */
    public static int countUnreadNotes( TicketDao ticketDao, AppSettings settings )
    {
        final int unreadCount; 

        if( ticketDao == null )
            return 0;

        Cursor c = ticketDao.queryUnreadCount();
        int count = 0;
        
        if( c != null )
        {
            // Summing every row gives the right total whether the query returns one aggregate row
            // or one row per ticket.
            while( c.moveToNext() )
            {
                count += c.getInt( 0 );
            }
            // The cursor is closed before the total is stored and returned, so no path that reads
            // a cursor leaves it open.
            c.close();

            unreadCount = count;

            if( settings != null )
                settings.setUnreadCount( unreadCount );
        }
        else
            unreadCount = 0;

        return unreadCount;
    }

    /**
     * Turns an RFC 3339 timestamp into a localized phrase such as "just now" or "3 weeks ago",
     * measured against the current clock. A null context or a null or empty timestamp returns an
     * empty string.
     */
    public static String getRelativeTime( Context context, String timeStamp )
    {
        if( context == null || ( timeStamp == null || timeStamp.isEmpty() ) )
            return "";

        long quantity;
        final TextTemplate text;
        final Time now;
        Time messageTime;

        // Both times use the default time zone, and toMillis(true) ignores the daylight-saving
        // flag, so the difference is a plain millisecond span.
        messageTime = new Time();
        messageTime.parse3339( timeStamp );

        now = new Time();
        now.setToNow();

        // A timestamp in the future or equal to now gives a non-positive span, which the next step
        // forces to 1 second, so it reads as "just now".
        quantity = now.toMillis( true ) - messageTime.toMillis( true );
        // quantity will be in millisecs

        quantity = quantity > 0 ? quantity / 1000 : 1;
        // Converted milliseconds to seconds, if quantity is not positive, make it 1

        long minutes = quantity / 60;
        // Every unit is an integer division of the same second count, so each unit is truncated. A
        // month is taken as 30 days.
        long hours = quantity / 3600;
        long days = quantity / ( 3600 * 24 );
        long weeks = quantity / ( 3600 * 24 * 7 );
        long months = quantity / ( 3600 * 24 * 30 );

        // The first threshold that matches wins. For 7,500 s: not under 120, minutes is 125 so not
        // under 60, hours is 2 so under 24, which picks the hours plural with 2. For 90,000 s,
        // hours is 25, which lands in "a day ago". For 40 days, weeks is 5, which fails "under 5",
        // and months is 1, which picks the months plural with 1.
        if( quantity < 120 )
            text = TextTemplate.fromContext( context, R.string.mobihelp_time_just_now );
        else if( minutes < 60 )
            text = TextTemplate.fromContext( context, R.string.mobihelp_time_n_mins_ago ).setLongValue( "mins", minutes );
        else if( hours < 24 )
            text = TextTemplate.fromQuantity( context, R.plurals.mobihelp_time_n_hrs_ago, ( int ) hours ).setLongValue( "hours", hours );
        else if( hours < 48 )
            text = TextTemplate.fromContext( context, R.string.mobihelp_time_a_day_ago );
        else if( days < 7 )
            text = TextTemplate.fromContext( context, R.string.mobihelp_time_n_days_ago ).setLongValue( "days", days );
        else if( weeks < 5 )
            text = TextTemplate.fromQuantity( context, R.plurals.mobihelp_time_n_weeks_ago, ( int ) weeks ).setLongValue( "weeks", weeks );
        else if( months < 12 )
            text = TextTemplate.fromQuantity( context, R.plurals.mobihelp_time_n_months_ago, ( int ) months ).setLongValue( "months", months );
        else
            text = TextTemplate.fromContext( context, R.string.mobihelp_time_more_than_a_year_ago );

        // The template fills its named placeholder (mins, hours, days and so on) with the long
        // value set above.
        return text.format().toString();
    }

    /**
     * Maps the radio network type to a short label. A null manager and any constant not listed,
     * including newer types, give "UNKNOWN".
     */
    private static String getNetworkTypeName( TelephonyManager tm )
    {
        if( tm == null )
            return "UNKNOWN";

        switch( tm.getNetworkType() )
        {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVDO 0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVDO A";
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "IDEN";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVDO B";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPA+";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Decodes the whole stream with the given charset in chunks of 8K chars. A null stream returns
     * an empty string. Neither the reader nor the stream is closed here, so the caller still owns
     * closing the stream.
     */
    public static String readStream( InputStream in, Charset encoding ) throws IOException
    {
        final int BUFFER_SIZE = 8 * 1024;
        char[] charBuffer = new char[BUFFER_SIZE];
        StringBuilder content = new StringBuilder();
        int numberOfCharsRead = 0;

        if( in != null )
        {
            InputStreamReader isr = new InputStreamReader( in, encoding );

            // read returns -1 only at end of stream. Each chunk is appended by its actual length,
            // so leftover chars from an earlier, longer read are not copied.
            while( -1 != ( numberOfCharsRead = isr.read( charBuffer ) ) )
            {
                content.append( charBuffer, 0, numberOfCharsRead );
            }
        }
        return content.toString();
    }

    /**
     * Null or empty text gives an empty string; otherwise the text is cut to at most maxLength
     * chars, so ("abcdef", 3) gives "abc". maxLength must not be negative, because a negative
     * value reaches substring with a negative end and throws.
     */
    public static String truncate( String text, int maxLength )
    {
        if( text == null || text.length() <= 0 )
        {
            return "";
        }
        return text.length() > maxLength ? text.substring( 0, maxLength ) : text;
    }

    /**
     * Needs an ActionBarActivity and throws IllegalArgumentException for anything else, including
     * null. It uses the activity's support action bar, or builds one from a toolbar when the theme
     * provides none, turns on the up arrow and sets the title. If neither path gives a bar, it
     * only logs.
     */
    public static void setupActionBar( Context context, int titleId )
    {
        if( context == null || !( context instanceof ActionBarActivity ) )
        {
            throw new IllegalArgumentException( "setupActionbar() requires a valid activity context" );
        }

        ActionBar actionBar = ( ( ActionBarActivity ) context ).getSupportActionBar();

        // The fallback adds a toolbar view to the content frame and registers it as the support
        // action bar.
        if( actionBar == null )
        {
            actionBar = createToolbarActionBar( context );
        }

        if( actionBar != null )
        {
            actionBar.setDisplayHomeAsUpEnabled( true );

            // A titleId of 0 keeps whatever title the bar already shows.
            if( titleId != 0 )
                actionBar.setTitle( titleId );

        }
        else
        {
            Log.e( "MOBIHELP_WARNING", "Failed to set ActionBar for Mobihelp Activity" );
        }
    }

    /**
     * Same as the three-argument form with no ticket id, so the request is not tied to one ticket.
     */
    public static void fetchTickets( Context context, long timeout )
    {
        fetchTickets( context, null, timeout );
    }

    /**
     * The context must not be null; flag 0 hides the keyboard regardless of how it was shown.
     */
    public static void hideKeyboard( Context context, IBinder windowToken )
    {
        InputMethodManager inputMethodManager = ( InputMethodManager ) context.getSystemService( Activity.INPUT_METHOD_SERVICE );
        inputMethodManager.hideSoftInputFromWindow( windowToken, 0 );
    }

    /**
     * A null context sends nothing. A null ticket id is left unset, so the request is not
     * tied to one ticket.
     */
    public static void fetchTickets( Context context, String ticketId, long timeout )
    {
        if( context != null )
        {
            FetchTicketsRequest ftr = new FetchTicketsRequest();

            if( ticketId != null )
                ftr.setTicketId( ticketId );

            // The timeout value is passed through unchanged; sendPing uses 0.
            ftr.setTimeOut( timeout );
            RequestHelper.sendToService( context, ftr );
        }
    }

    /**
     * Counts a network that is connected or still connecting as available. The toast appears only
     * when the result is false and displayToast is true. A null context throws, with a message
     * that names isConnected.
     */
    public static boolean isNetworkAvailable( Context context, boolean displayToast )
    {
        if( context == null )
        {
            throw new IllegalArgumentException( "isConnected() requires a valid context" );
        }

        ConnectivityManager cm = ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if( networkInfo != null && networkInfo.isConnectedOrConnecting() )
        {
            return true;
        }

        if( displayToast )
        {
            Toast.makeText( context, R.string.mobihelp_error_no_network_connection, Toast.LENGTH_LONG ).show();
        }

        return false;
    }

    /**
     * Multiplies by screen density and adds 0.5, so the cast rounds to the nearest pixel; 5 dp at
     * density 1.5 gives 7.5 + 0.5 = 8. A null context or a dp value of zero or less returns 0.
     */
    public static int dpToPx( Context context, int dpValue )
    {
        if( context == null || dpValue <= 0 )
        {
            return 0;
        }

        final float scale = context.getResources().getDisplayMetrics().density;

        return ( int ) ( dpValue * scale + 0.5 );
    }

    /**
     * Full reset: clears all settings, then custom debug data (only when there is any), then
     * breadcrumbs (only when the JSON is non-empty), then every database table DbManager clears. A
     * null settings object skips the first step but is still passed to clearCustomData.
     */
    public static void resetSession( Context context, AppSettings settings )
    {
        if( settings != null )
        {
            settings.clearAll();
        }

        DebugDataManager debugDataManager = DebugDataManager.getInstance( context );

        if( debugDataManager.getCustomDataArray() != null )
        {
            debugDataManager.clearCustomData( settings );
        }

        if( debugDataManager.getBreadcrumbsJson().length() > 0 )
        {
            debugDataManager.clearBreadcrumbs();
        }

        DbManager dbManager = new DbManager( context );
        dbManager.clearAll();
    }

    /**
     * Reads the system-wide locale by reflection rather than from this app's resources, which may
     * be overridden. Only the listed reflective exceptions are caught, logged and turned into an
     * empty string; any other exception propagates to the caller.
     */
    private static String getOsLocale()
    {
        try
        {
            // Get singleton instance of IActivityManager
            Class<?> activityManagerNative = Class.forName( "android.app.ActivityManagerNative" );
            Method getDefault = activityManagerNative.getMethod( "getDefault" );
            getDefault.setAccessible( true );
            // For a static method the receiver argument of invoke is ignored, so passing the Class
            // object works.
            Object activityManager = getDefault.invoke( activityManagerNative );

            // Get configuration for locale
            Method getConfiguration = activityManagerNative.getMethod( "getConfiguration" );
            getConfiguration.setAccessible( true );
            Configuration configuration = ( Configuration ) getConfiguration.invoke( activityManager );

            // Get locale from the configuration
            Locale locale = configuration.locale;
            return locale.toString();
        }
        catch( ClassNotFoundException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e )
        {
            Log.e( "MOBIHELP", "Exception occured", e );
        }

        return "";
    }

    /**
     * Decides by a substring match on the external storage path. A true result makes getDeviceData
     * report "NA" for SD storage.
     */
    private static boolean isEmulatedStorage()
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath().contains( "emulated" );
    }

    /**
     * Lighter than resetSession: only session data in settings is cleared, debug data and
     * breadcrumbs are kept, and the database is still cleared.
     */
    public static void resetState( Context context, AppSettings settings )
    {
        if( settings != null )
        {
            settings.clearSessionData();
        }

        DbManager dbManager = new DbManager( context );
        dbManager.clearAll();
    }

    /**
     * Copies each configured value into the MobihelpSettings.INSTANCE singleton. A null or empty
     * value leaves the singleton's earlier value in place, so a partial config never blanks out a
     * key. Null settings only logs and returns.
     */
    public static void applyConfig( AppSettings settings )
    {
        if( settings == null )
        {
            Log.e( "MOBIHELP", "Unable to initialize Communication Manager with keys due to null config" );
            return;
        }

        // This log reads the CONFIG_DOMAIN key directly, while the check below uses getDomain().
        // It uses Log.d rather than logDebug, so it is written even when DEBUG is off.
        Log.d( "MOBIHELP", "Setting HostName to " + settings.getString( "CONFIG_DOMAIN" ) );

        if( settings.getDomain() != null && !settings.getDomain().isEmpty() )
        {
            MobihelpSettings.INSTANCE.setHost( settings.getDomain() );
        }

        if( settings.getAppId() != null && !settings.getAppId().isEmpty() )
        {
            MobihelpSettings.INSTANCE.setAppId( settings.getAppId() );
        }

        if( settings.getAppSecret() != null && !settings.getAppSecret().isEmpty() )
        {
            MobihelpSettings.INSTANCE.setAppSecret( settings.getAppSecret() );
        }

        if( settings.getApiKey() != null && !settings.getApiKey().isEmpty() )
        {
            MobihelpSettings.INSTANCE.setApiKey( settings.getApiKey() );
        }
    }

    /**
     * Returns a new raw list of the array's string values. A null or empty array gives an empty
     * list. An index whose getString throws is skipped, so the list can be shorter than the array.
     */
    public static List jsonArrayToList( JSONArray jsonArray )
    {
        List list = new ArrayList();
        int arrayLength = 0;

        if( jsonArray == null || jsonArray.length() == 0 )
        {
            return list;
        }

        arrayLength = jsonArray.length();
        for( int index = 0; index < arrayLength; index++ )
        {
            try
            {
                list.add( jsonArray.getString( index ) );
            }
            catch( JSONException ex )
            {
                // continue
            }
        }
        return list;
    }

    /**
     * A null context sends nothing.
     */
    public static void sendDefaultRequest( Context context )
    {
        if( context != null )
            RequestHelper.sendToService( context, new ConfigUpdateRequest() );
    }

    /**
     * Formats the epoch milliseconds in the default time zone as day, abbreviated month name,
     * four-digit year and 12-hour time with AM/PM.
     */
    private static String formatDateTime( long milis )
    {
        Time time = new Time();
        time.set( milis );
        return time.format( "%d %b %Y %r" );
    }

    /**
     * The context goes to RequestHelper without a null check, unlike fetchTickets and
     * sendDefaultRequest. The force flag is carried on the request as its force-load setting.
     */
    public static void fetchSolutions( Context context, boolean force )
    {
        FetchSolutionsRequest request = new FetchSolutionsRequest();
        request.setForceLoad( force );
        RequestHelper.sendToService( context, request );
    }

    /**
     * Asks for the app config and, right away, the tickets.
     */
    public static void initialize( Context context )
    {
        // Config is requested before tickets. Both calls ignore a null context.
        sendDefaultRequest( context );
        sendPing( context );
    }

    /**
     * A ticket fetch with no ticket id and a timeout of 0.
     */
    public static void sendPing( Context context )
    {
        fetchTickets( context, null, 0 );
    }

    /**
     * Builds a JSON object of app, OS, device, battery, network, orientation and storage facts. A
     * null context throws. A failed package lookup or JSON put stops filling the object, and the
     * keys already added are still returned.
     */
    public static JSONObject getDeviceData( Context context )
    {
        TelephonyManager telephonyManager;
        JSONObject data = new JSONObject();

        if( context == null )
        {
            throw new IllegalArgumentException( "getDeviceData() requires a valid context" );
        }

        // Settings are read only for the enhanced privacy check further down.
        AppSettings settings = new AppSettings( context );

        try
        {
            // Stores the package info in the static field, and the next three fields are read from
            // it.
            appPackageInfo = context.getPackageManager().getPackageInfo( getPackageName( context ), 0 );

            data.put( "app_name", getApplicationName( context ) );
            data.put( "app_identifier", appPackageInfo.applicationInfo.packageName );
            // Written as "versionName (versionCode)", with a space; getAppVersionName uses no
            // space.
            data.put( "app_version", appPackageInfo.versionName + " (" + appPackageInfo.versionCode + ")" );

            data.put( "app_install_time", formatDateTime( appPackageInfo.firstInstallTime ) );
            data.put( "app_update_time", formatDateTime( appPackageInfo.lastUpdateTime ) );
            data.put( "mobihelp_sdk_version", "1.5.4" );

            data.put( "os", "Android" );
            data.put( "os_version", Build.VERSION.RELEASE + " (API Level " + Build.VERSION.SDK_INT + ")" );

            final String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;

            // The prefix check is case-sensitive. A maker "MAKER" with model "MAKER Z1" becomes
            // model "Z1", while "maker Z1" is kept whole.
            if( model.startsWith( manufacturer ) )
            {
                model = model.substring( manufacturer.length() ).trim();
            }

            // Locale.ENGLISH keeps the upper-casing the same on every device, whatever the user's
            // language rules are.
            data.put( "device_make", manufacturer.toUpperCase( Locale.ENGLISH ) );
            data.put( "device_model", model );
            data.put( "device_sw_build", Build.BRAND.toUpperCase( Locale.ENGLISH ) );

            data.put( "active_network_type", getActiveNetworkType( context ) );
            data.put( "battery_level", getBatteryLevel( context ) );
            data.put( "battery_status", getBatteryStatus( context ) );
            data.put( "screen_orientation", getScreenOrientation( context ) );
            // 5115 selects internal storage, 5116 external storage
            data.put( "storage_space_internal", getStorageAvailable( 5115 ) + " / " + getStorageTotal( 5115 ) );

            // Emulated external storage is part of internal storage, so it is reported as "NA"
            // rather than counted twice.
            data.put( "storage_space_sd", !isEmulatedStorage() ? getStorageAvailable( 5116 ) + " / " + getStorageTotal( 5116 ) : "NA" );

            // When enhanced privacy mode is on, the app and OS locale and all carrier fields are
            // left out of the result.
            if( !settings.isEnhancedPrivacyModeEnabled() )
            {
                data.put( "app_locale", context.getResources().getConfiguration().locale );
                data.put( "os_locale", getOsLocale() );

                // The carrier name and country ISO come straight from the telephony manager; the
                // country ISO is upper-cased with Locale.ENGLISH.
                telephonyManager = ( TelephonyManager ) context.getSystemService( Context.TELEPHONY_SERVICE );
                data.put( "mobile_network_type", getNetworkTypeName( telephonyManager ) );
                data.put( "mobile_network_operator_name", telephonyManager.getNetworkOperatorName() );
                data.put( "mobile_network_country_code", telephonyManager.getNetworkCountryIso().toUpperCase( Locale.ENGLISH ) );
            }
        }
        catch( PackageManager.NameNotFoundException | JSONException ex )
        {
            // Only NameNotFoundException and JSONException are caught here; other runtime
            // exceptions propagate to the caller.
            Log.e( "MOBIHELP", "Exception occured", ex );
        }

        return data;
    }

    /**
     * Uses the label string resource when the manifest sets one. Otherwise it asks the package
     * manager, which also handles a label given as a literal string. A null context throws.
     */
    public static String getApplicationName( Context context )
    {
        if( context == null )
        {
            throw new IllegalArgumentException( "getApplicationName() requires a valid context" );
        }

        int stringId = context.getApplicationInfo().labelRes;
        String applicationName;
        if( stringId != 0 )
        {
            applicationName = context.getString( stringId );
        }
        else
        {
            applicationName = context.getPackageManager().getApplicationLabel( context.getApplicationInfo() ).toString();
        }

        return applicationName;
    }

    /**
     * Reads the package name from ApplicationInfo; a null context throws.
     */
    public static String getPackageName( Context context )
    {
        if( context == null )
        {
            throw new IllegalArgumentException( "getPackageName() requires a valid context" );
        }
        return context.getApplicationInfo().packageName;
    }

    /**
     * Builds a toolbar-based action bar for an activity whose theme has none. It inflates the
     * toolbar layout, places it at the top of the content frame, pushes the existing content down
     * by 56 dp and registers the toolbar as the support action bar. It returns null when the
     * toolbar class or view is missing, and otherwise whatever getSupportActionBar returns
     * afterwards.
     */
    private static ActionBar createToolbarActionBar( Context context )
    {
        try
        {
            // Class.forName throws rather than returning null when the class is absent; the catch
            // below turns that into a null result.
            if( Class.forName( "android.support.v7.widget.Toolbar" ) != null )
            {
                View contentView = ( ( Activity ) context ).findViewById( android.R.id.content );

                if( contentView instanceof FrameLayout )
                {
                    FrameLayout frameLayoutContentView = ( FrameLayout ) contentView;
                    Toolbar mobihelpToolbar = null;
                    // Inflating with a null root gives no layout params, so they are set
                    // explicitly below.
                    View toolbarContainer = LayoutInflater.from( context ).inflate( R.layout.mobihelp_toolbar, null );

                    // The layout must contain a real Toolbar under that id. If it doesn't, the
                    // method logs and returns before changing any views.
                    if( toolbarContainer == null || ! ( toolbarContainer.findViewById( R.id.mobihelp_material_toolbar ) instanceof Toolbar ) )
                    {
                        Log.e( "MOBIHELP_WARNING", "Toolbar Missing ! Did you uncomment the toolbar widget in layout/mobihelp_toolbar.xml and remove the dummy view ?" );
                        return null;
                    }

                    mobihelpToolbar = ( Toolbar ) toolbarContainer.findViewById( R.id.mobihelp_material_toolbar );

                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL );
                    lp.setMargins( 0, 0, 0, 0 );
                    toolbarContainer.setLayoutParams( lp );

                    // addView appends the toolbar at the end, so child 0 is still the activity's
                    // own content if one was set. If the frame was empty, child 0 is the toolbar
                    // itself and gets the padding.
                    frameLayoutContentView.addView( toolbarContainer );
                    // Push the content down below the toolbar
                    View contentWrapper = frameLayoutContentView.getChildAt( 0 );
                    if( contentWrapper != null )
                    {
                        int left = contentWrapper.getPaddingLeft();
                        int right = contentWrapper.getPaddingRight();
                        int top = contentWrapper.getPaddingTop();
                        int bottom = contentWrapper.getPaddingBottom();
                        // The 56 dp is added to whatever top padding is already there.
                        contentWrapper.setPadding( left, top + MobihelpUtils.dpToPx( context, 56 ), right, bottom );
                    }

                    if( mobihelpToolbar != null )
                        ( ( ActionBarActivity ) context ).setSupportActionBar( mobihelpToolbar );

                }
            }
        }
        catch( ClassNotFoundException e )
        {
            Log.e( "MOBIHELP_WARNING", "Failed to setup Toolbar based ActionBar", e );
            return null;
        }

        // This can still be null, for example when the content view is not a FrameLayout and no
        // toolbar was set.
        return ( ( ActionBarActivity ) context ).getSupportActionBar();
    }

    /**
     * Shows a long toast; a null context is silently ignored.
     */
    public static void showSupportDisabledMessage( Context context )
    {
        if( context == null )
        {
            return;
        }

        Toast.makeText( context, R.string.mobihelp_error_support_section_disabled, Toast.LENGTH_LONG ).show();
    }

    /**
     * Gives "versionName(versionCode)" with no space, or null if the own-package lookup fails. A
     * null context throws.
     */
    public static String getAppVersionName( Context context )
    {
        if( context == null )
        {
            throw new IllegalArgumentException( "getAppVersion() requires a valid context" );
        }

        PackageInfo packageInfo;
        try
        {
            packageInfo = context.getPackageManager().getPackageInfo( getPackageName( context ), 0 );
        }
        catch( PackageManager.NameNotFoundException e )
        {
            return null;
        }

        return packageInfo.versionName + "(" + packageInfo.versionCode + ")";
    }

    /**
     * Returns 0 if the own-package lookup fails. A null context throws.
     */
    public static int getAppVersionCode( Context context )
    {
        if( context == null )
        {
            throw new IllegalArgumentException( "getAppVersion() requires a valid context" );
        }

        PackageInfo packageInfo;
        try
        {
            packageInfo = context.getPackageManager().getPackageInfo( getPackageName( context ), 0 );
        }
        catch( PackageManager.NameNotFoundException e )
        {
            return 0;
        }

        return packageInfo.versionCode;
    }

    /**
     * True only when the active network is mobile with a GPRS, EDGE or 1xRTT subtype. Wi-Fi, any
     * other mobile subtype, or no active network give false. Connection state is not checked, only
     * the network's type and subtype. A null context throws.
     */
    public static boolean isSlowMobileNetwork( Context context )
    {
        if( context == null )
        {
            throw new IllegalArgumentException( "isConnected() requires a valid context" );
        }

        ConnectivityManager cm = ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if( networkInfo != null )
        {
            if( networkInfo.getType() == ConnectivityManager.TYPE_MOBILE )
            {
                switch( networkInfo.getSubtype() )
                {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return true;

                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        return false;
                }
            }
        }

        return false;
    }

    /**
     * Adds a small black "powered by" bar at the bottom of an activity's content frame, but only
     * for free-tier customers. A null or non-Activity context throws before settings are read.
     */
    public static void addPoweredByFooter( Context context )
    {
        if( context == null || !( context instanceof Activity ) )
        {
            throw new IllegalArgumentException( "addFooter() expected an activity context as argument, provided context wasn't a valid activity context" );
        }
        
        AppSettings settings = new AppSettings( context.getApplicationContext() );
        // Non-free customers return here, before any view is created.
        if( !settings.isCustomerTypeFree() ) {
            return;
        }
        
        Activity activity = ( Activity ) context;

        TextView poweredByFooter = new TextView( activity );
        poweredByFooter.setBackgroundColor( Color.BLACK );
        poweredByFooter.setTextColor( Color.WHITE );
        poweredByFooter.setTextSize( 10 );
        poweredByFooter.setText( "Powered by Ralrolor" );
        poweredByFooter.setGravity( Gravity.CENTER );

        // 2 dp of vertical padding; for example, at density 2.0 that is 4 px on top and on bottom.
        int paddingVertical = dpToPx( context, 2 );
        poweredByFooter.setPadding( 0, paddingVertical, 0, paddingVertical );

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL );
        lp.setMargins( 0, 0, 0, 0 );
        poweredByFooter.setLayoutParams( lp );

        View contentView = activity.findViewById( android.R.id.content );

        // The footer is added only when the content view is a FrameLayout; otherwise it is created
        // but never attached.
        if( contentView instanceof FrameLayout )
        {
            FrameLayout frameLayoutContentView = ( FrameLayout ) contentView;
            frameLayoutContentView.addView( poweredByFooter );

            // 16 dp of extra bottom padding on child 0 keeps the last content out from under the
            // bottom-aligned footer. It is added to existing padding, so each call adds another 16
            // dp.
            int delta = dpToPx( context, 16 );

            if( frameLayoutContentView.getChildAt( 0 ) != null )
            {
                int left = frameLayoutContentView.getChildAt( 0 ).getPaddingLeft();
                int right = frameLayoutContentView.getChildAt( 0 ).getPaddingRight();
                int top = frameLayoutContentView.getChildAt( 0 ).getPaddingTop();
                int bottom = frameLayoutContentView.getChildAt( 0 ).getPaddingBottom() + delta;
                frameLayoutContentView.getChildAt( 0 ).setPadding( left, top, right, bottom );
            }
        }
    }

    /**
     * Sets do-not-disturb in settings before anything else, so it stays set even if no store app
     * opens. It uses the configured review URL when non-empty, otherwise a store details URI for
     * this package. NEW_TASK lets a non-activity context start the intent. getAppStoreReviewUrl
     * must not return null, since isEmpty is called on it.
     */
    public static void openAppStoreReview( Context context )
    {
        AppSettings settings = new AppSettings( context );
        settings.setDoNotDisturb();
        String packageName = context.getPackageName();
        Intent intent = new Intent( Intent.ACTION_VIEW );
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

        Uri uri = null;

        if( !settings.getAppStoreReviewUrl().isEmpty() )
        {
            uri = Uri.parse( settings.getAppStoreReviewUrl() );
        }
        else
        {
            try
            {
                uri = Uri.parse( "market://details?id=" + packageName );
            }
            catch( ActivityNotFoundException anfe )
            {
                uri = Uri.parse( "http://play.google.com/store/apps/details?id=" + packageName );
            }
        }

        intent.setData( uri );
        try
        {
            context.startActivity( intent );
        }
        catch( ActivityNotFoundException anfe )
        {
            // Reached when no installed app handles the URI; the user gets a toast instead of a
            // crash.
            Toast.makeText( context, context.getString( R.string.mobihelp_error_unable_to_launch_app_store ), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Checks that every entry of requiredComponents is declared as an activity, receiver or
     * service of this package. It throws MobihelpComponentNotFoundException naming the whole group
     * when any of the three arrays is null, or naming the first undeclared component. A null
     * context, or a failed own-package lookup, returns without checking.
     */
    public static final void verifyComponentsDeclared( Context context )
    {
        if( context == null )
            return;

        // Keys are appended in increasing order, which is what SparseBooleanArray.append expects,
        // and every flag starts false.
        SparseBooleanArray component = new SparseBooleanArray();
        for( int i = 0; i < requiredComponents.size(); i++ )
            component.append( i, false );

        try
        {
            int activitiesLength, receiversLength, servicesLength;
            String packageName = getPackageName( context );
            PackageInfo mainPackageInfo = context.getPackageManager().getPackageInfo( packageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES );

            String activityName;
            if( mainPackageInfo.activities != null )
            {
                activitiesLength = mainPackageInfo.activities.length;
                for( int i = 0; i < activitiesLength; i++ )
                {
                    activityName = mainPackageInfo.activities[i].name;
                    // contains compares with equals and so is case-sensitive; only names that
                    // match exactly are marked, even though the index lookup ignores case.
                    if( requiredComponents.contains( activityName ) )
                    {
                        int index = indexOfRequiredComponent( activityName );
                        if( index != -1 )
                            component.put( index, true );
                    }
                }
            }
            else
            {
                throw new MobihelpComponentNotFoundException( "Activities" );
            }

            if( mainPackageInfo.receivers != null )
            {
                receiversLength = mainPackageInfo.receivers.length;
                for( int i = 0; i < receiversLength; i++ )
                {
                    // The same name variable and matching logic are reused for receivers and then
                    // services.
                    activityName = mainPackageInfo.receivers[i].name;
                    if( requiredComponents.contains( activityName ) )
                    {
                        int index = indexOfRequiredComponent( activityName );
                        if( index != -1 )
                            component.put( index, true );
                    }
                }
            }
            else
            {
                throw new MobihelpComponentNotFoundException( "Receivers" );
            }

            if( mainPackageInfo.services != null )
            {
                servicesLength = mainPackageInfo.services.length;
                for( int i = 0; i < servicesLength; i++ )
                {
                    activityName = mainPackageInfo.services[i].name;
                    if( requiredComponents.contains( activityName ) )
                    {
                        int index = indexOfRequiredComponent( activityName );
                        if( index != -1 )
                            component.put( index, true );
                    }
                }
            }
            else
            {
                throw new MobihelpComponentNotFoundException( "Services" );
            }

            // Flags are checked in list order, so the exception names only the first missing
            // component.
            for( int i = 0; i < requiredComponents.size(); i++ )
            {
                if( !component.get( i ) )
                    throw new MobihelpComponentNotFoundException( ( String ) requiredComponents.get( i ) );
            }
        }
        catch( PackageManager.NameNotFoundException nnfe )
        {
        }
    }

    /**
     * Storage code 5115 measures /data, 5116 the external storage directory, and any other value
     * the system root. Size in MB is (blocks / 1024) × (block size / 1024), each factor truncated
     * separately; with 4096-byte blocks and 2,000,000 blocks that is 1953 × 4 = 7812 MB. Any
     * exception, such as a bad path, leaves the total at 0, giving "0 MB".
     */
    @TargetApi( 18 )
    private static String getStorageTotal( int storage )
    {
        String path = Environment.getRootDirectory().getAbsolutePath();

        if( storage == 5115 )
        {
            path = "/data";
        }
        else if( storage == 5116 )
        {
            path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        long total = 0;
        try
        {
            StatFs stats = new StatFs( path );
            // API 18 added the long getters; older releases only have the int versions.
            if( ApiLevelChecker.isAtLeastApi18() )
            {
                total = ( stats.getBlockCountLong() / 1024 ) * ( stats.getBlockSizeLong() / 1024 );
            }
            else
            {
                total = ( stats.getBlockCount() / 1024 ) * ( stats.getBlockSize() / 1024 );
            }
        }
        catch( Exception e )
        {
        }

        return Long.toString( total ) + " MB";
    }

    /**
     * Throws PermissionNotGrantedException for the first required permission, in list order, that
     * the caller or this app lacks. A null context skips the check.
     */
    public static final void checkRequiredPermissions( Context context )
    {
        if( context == null )
            return;

        for( String permission : ( List<String> ) requiredPermissions )
        {
            if( context.checkCallingOrSelfPermission( ( permission ) ) != PackageManager.PERMISSION_GRANTED )
                throw new PermissionNotGrantedException( permission );
        }
    }

    /**
     * Same path selection and MB arithmetic as getStorageTotal, but uses available blocks, so it
     * reports free space rather than capacity. Failures give "0 MB".
     */
    @TargetApi( 18 )
    private static String getStorageAvailable( int storage )
    {
        String path = Environment.getRootDirectory().getAbsolutePath();

        if( storage == 5115 )
        {
            path = "/data";
        }
        else if( storage == 5116 )
        {
            Log.d( "MOBIHELP", "ext path => " + path );
            path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        long available = 0;
        try
        {
            StatFs stats = new StatFs( path );
            if( ApiLevelChecker.isAtLeastApi18() )
            {
                available = ( stats.getAvailableBlocksLong() / 1024 ) * ( stats.getBlockSizeLong() / 1024 );
            }
            else
            {
                available = ( stats.getAvailableBlocks() / 1024 ) * ( stats.getBlockSize() / 1024 );
            }
        }
        catch( Exception e )
        {
        }

        return Long.toString( available ) + " MB";
    }

    /**
     * Reports only a network that is connected or connecting: Wi-Fi, or any of the four mobile
     * types as "Mobile Network". Every other type, and no active network, gives "UNKNOWN".
     */
    private static String getActiveNetworkType( Context context )
    {
        ConnectivityManager cm = ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if( networkInfo != null && networkInfo.isConnectedOrConnecting() )
        {
            switch( networkInfo.getType() )
            {
                case ConnectivityManager.TYPE_WIFI:
                    return "WiFi Network";

                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN: // TODO: review this
                case ConnectivityManager.TYPE_MOBILE_HIPRI: // TODO: review this
                case ConnectivityManager.TYPE_MOBILE_SUPL: // TODO: review this
                    return "Mobile Network";

                default:
                    break;
            }
        }

        return "UNKNOWN";
    }

    /**
     * A status word followed by a plug suffix, for example "CHARGING (USB PLUGGED)". A missing or
     * unplugged value adds no suffix.
     */
    private static String getBatteryStatus( Context context )
    {
        IntentFilter ifilter = new IntentFilter( Intent.ACTION_BATTERY_CHANGED );
        // With a null receiver, registerReceiver registers nothing and just returns the last
        // sticky battery broadcast.
        Intent batteryStatus = context.registerReceiver( null, ifilter );

        int status = batteryStatus.getIntExtra( BatteryManager.EXTRA_STATUS, -1 );
        String statusText = "";

        switch( status )
        {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                statusText = "CHARGING";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                statusText = "DISCHARGING";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                statusText = "FULL";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                statusText = "NOT CHARGING";
                break;
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
            default:
                statusText = "UNKNOWN";
        }

        int chargePlug = batteryStatus.getIntExtra( BatteryManager.EXTRA_PLUGGED, -1 );

        switch( chargePlug )
        {
            case BatteryManager.BATTERY_PLUGGED_AC:
                statusText += " (AC PLUGGED)";
                break;

            case BatteryManager.BATTERY_PLUGGED_USB:
                statusText += " (USB PLUGGED)";
                break;

            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                statusText += " (WIRELESS)";
        }

        return statusText;
    }

    /**
     * Percentage as a truncated integer string: level 45 with scale 50 gives 0.9 × 100 = "90", and
     * 0.999 gives "99".
     */
    private static String getBatteryLevel( Context context )
    {
        IntentFilter ifilter = new IntentFilter( Intent.ACTION_BATTERY_CHANGED );
        Intent batteryStatus = context.registerReceiver( null, ifilter );

        int level = batteryStatus.getIntExtra( BatteryManager.EXTRA_LEVEL, -1 );
        int scale = batteryStatus.getIntExtra( BatteryManager.EXTRA_SCALE, -1 );
        float batteryPct = level / ( float ) scale;

        int percent = ( int ) ( batteryPct * 100 );

        return Integer.toString( percent );
    }

    /**
     * Combines the configuration orientation with the display rotation, for example "LANDSCAPE (90
     * DEG ROTATION)". A rotation outside the four constants adds no suffix.
     */
    private static String getScreenOrientation( Context context )
    {
        WindowManager windowManager = ( WindowManager ) context.getSystemService( Context.WINDOW_SERVICE );

        final int rotation = windowManager.getDefaultDisplay().getRotation();
        final int orientation = context.getResources().getConfiguration().orientation;
        String ret = "";

        switch( orientation )
        {
            case Configuration.ORIENTATION_PORTRAIT:
                ret = "PORTRAIT";
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                ret = "LANDSCAPE";
                break;
            case Configuration.ORIENTATION_UNDEFINED:
            default:
                ret = "UNDEFINED";
        }

        switch( rotation )
        {
            case Surface.ROTATION_0:
                ret += " (0 DEG ROTATION)";
                break;

            case Surface.ROTATION_90:
                ret += " (90 DEG ROTATION)";
                break;

            case Surface.ROTATION_180:
                ret += " (180 DEG ROTATION)";
                break;

            case Surface.ROTATION_270:
                ret += " (270 DEG ROTATION)";
                break;
        }

        return ret;
    }

    /**
     * API 13 and later fill a Point through getSize; older releases use the deprecated getWidth.
     * TargetApi only silences lint for the newer call.
     */
    @TargetApi( 13 )
    public static int getDisplayWidth( Context context )
    {
        WindowManager wm = ( WindowManager ) context.getSystemService( Context.WINDOW_SERVICE );
        Display display = wm.getDefaultDisplay();
        if( Build.VERSION.SDK_INT >= 13 )
        {
            Point size = new Point();
            display.getSize( size );
            return size.x;
        }
        else
        {
            return display.getWidth();
        }
    }

    /**
     * Same version split as getDisplayWidth, returning the height.
     */
    @TargetApi( 13 )
    public static int getDisplayHeight( Context context )
    {
        WindowManager wm = ( WindowManager ) context.getSystemService( Context.WINDOW_SERVICE );
        Display display = wm.getDefaultDisplay();
        if( Build.VERSION.SDK_INT >= 13 )
        {
            Point size = new Point();
            display.getSize( size );
            return size.y;
        }
        else
        {
            return display.getHeight();
        }
    }

    /**
     * Returns 6 × 1024 × 1024 = 6,291,456 bytes on a slow mobile network and 12,582,912 otherwise.
     * -1 means no context was given.
     */
    public static long getNetworkBufferSize( Context context )
    {
        long bufferSize = -1;

        if( context == null )
            return bufferSize;

        bufferSize = isSlowMobileNetwork( context ) ? 6 * 1024 * 1024 : 12 * 1024 * 1024;

        return bufferSize;
    }

    /**
     * Collects device account names that match the platform email pattern. Non-matching and empty
     * names are skipped, duplicates are dropped, and first-seen order is kept.
     */
    public static List getDeviceAccountEmails( Context context )
    {
        List emails = new ArrayList();
        Account[] accounts;
        String accountEmail = "";

        // Without the permission, the list is empty.
        if( context.checkCallingOrSelfPermission( "android.permission.GET_ACCOUNTS" ) == PackageManager.PERMISSION_GRANTED )
        {
            accounts = AccountManager.get( context ).getAccounts();
            for( Account account : accounts )
            {
                accountEmail = account.name;
                if( !accountEmail.isEmpty() && Patterns.EMAIL_ADDRESS.matcher( ( accountEmail ) ).matches() && !emails.contains( accountEmail ) )
                {
                    emails.add( accountEmail );
                }
            }
        }

        return emails;
    }
}
