/*
 * Static entry point of the SDK: it collects setup values, starts the inner SDK with a context and
 * configuration, and hands out the manager objects. The storage and log folder setters must run
 * before any start method, because each throws once started is true. The start methods keep the
 * first application context they see, record whether the backend is production, and set started,
 * which updateConfig requires. The getters delegate to the internal implementation classes.
 */
package com.zalteria.sdk.android;

import android.content.Context;

import com.zalteria.sdk.android.ClientConfig.CallConfig;
import com.zalteria.sdk.android.ClientConfig.DomainConfig;
import com.zalteria.sdk.android.internal.common.ResFileBroker;
import com.zalteria.sdk.android.internal.common.ZKLogToFile;
import com.zalteria.sdk.android.internal.common.util.ZKFileStorage;
import com.zalteria.sdk.android.internal.main.InnerZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKCallHistoryManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;
import com.zalteria.sdk.android.internal.main.ZKContactsManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKEventsHandlerImpl;
import com.zalteria.sdk.android.internal.main.ZKHelperManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKProfileManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKStaticConfigHelperImpl;
import com.zalteria.sdk.android.internal.main.ZKTelephonyImpl;

public class ZalteriaSDK
{
	static {
		// Runs once when the class is first loaded, before any setter or start method here can
		// execute.
		ResFileBroker.initialize();
	}
	
	/**
	 * Set by each start method after the inner start returns. It blocks the folder setters once
	 * true and blocks updateConfig while false.
	 */
	private static boolean started = false;

	/**
	 * True only after the deprecated startWithCredentials path has run.
	 */
	private static boolean legacyStarted = false;

	/**
	 * Application context used by getContext and updateConfig. The start methods fill it only
	 * while it is null, whereas setApplicationContext replaces it outright.
	 */
	private static Context appContext = null;

	/**
	 * Production flag reported by isProductionMode; it stays false until a start method sets it.
	 */
	private static boolean productionMode;

	@Deprecated
	public static void setBackendUrl(String backendUrl)
	{
		// Same as setBackendConfig with an empty reseller id.
		setBackendConfig(backendUrl, "");
	}

	@Deprecated
	public static void setBackendConfig(String backendUrl, String resellerId)
	{
		InnerZalteriaSDK.setBackendConfig(backendUrl, resellerId);
	}

	@Deprecated
	public static void setCustomizedImageFolderName(String customizedImageFolderName)
	{
		InnerZalteriaSDK.setCustomizedImageFolderName(customizedImageFolderName);
	}

	@Deprecated
	public static void setCustomizedVideoFolderName(String customizedVideoFolderName)
	{
		InnerZalteriaSDK.setCustomizedVideoFolderName(customizedVideoFolderName);
	}

	@Deprecated
	public static void setExposeImageFolderToGallery(boolean exposeImageFolderToGallery)
	{
		InnerZalteriaSDK.setExposeImageFolderToGalleryOrNot(exposeImageFolderToGallery);
	}

	@Deprecated
	public static void setExposeVideoFolderToGallery(boolean exposeVideoFolderToGallery)
	{
		InnerZalteriaSDK.setExposeVideoFolderToGalleryOrNot(exposeVideoFolderToGallery);
	}

	@Deprecated
	public static void setExternalStorageFolder(String storageFolder)
	{
		if (started)
		{
			throw new RuntimeException("You should call this before calling method start.");
		}
		// The first folder stored wins; later calls are ignored while a folder is already set.
		if (ZKFileStorage.getUI_Part_ExternalStorageFolder() == null)
		{
			InnerZalteriaSDK.setExternalStorageFolder(storageFolder);
		}
	}

	@Deprecated
	public static void setLogStorageFolder(String storageFolder)
	{
		if (started)
		{
			throw new RuntimeException("You should call this before calling method start.");
		}
		// As with the external folder, only the first log folder takes effect.
		if (ZKFileStorage.getUI_Part_LogStorageFolder() == null)
		{
			InnerZalteriaSDK.setLogStorageFolder(storageFolder);
		}
	}

	public static void setLogStorageFolderAndPackageName(String storageFolder, boolean shouldAddPackageName)
	{
		// The check repeats here so the package-name flag cannot change after start either.
		if (started)
		{
			throw new RuntimeException("You should call this before calling method start.");
		}
		// The package-name flag is applied even when setLogStorageFolder then ignores the folder
		// because one is already stored.
		InnerZalteriaSDK.setPackageNameForLog(shouldAddPackageName);
		setLogStorageFolder(storageFolder);
	}

	@Deprecated
	public static void setConfigurationResourceId(int resId)
	{
		// Edits the getConfigurationCompatibility() result in place. A CallConfig is created only
		// when none exists, so an existing one keeps its other values and changes just the
		// resource id.
		ClientConfig config = ZKConfigHelper.getInstance().getConfigurationCompatibility();
		CallConfig callConfig = config.getCallConfig();
		if (callConfig == null)
		{
			callConfig = new CallConfig();
		}
		callConfig.setResourceId(resId);
		// Writing the CallConfig back covers the case where a new one was created above.
		config.setCallConfig(callConfig);

	}

	@Deprecated
	public static void setS3Credentials(String keyId, String key, String bucketName)
	{
		InnerZalteriaSDK.setS3Credentials(keyId, key, bucketName);
	}

	@Deprecated
	public static void setShouldRequestReceipt(boolean shouldRequestReceipt)
	{
		InnerZalteriaSDK.setShouldRequestReceipt(shouldRequestReceipt);
	}

	@Deprecated
	public static void setSupportArchivedGroupChat(boolean shouldSupportArchiveChat)
	{
		InnerZalteriaSDK.setSupportArchivedGroupChat(shouldSupportArchiveChat);
	}

	@Deprecated
	public static void setShouldQueryLastActive(boolean shouldQueryLastActive)
	{
		InnerZalteriaSDK.shouldQueryLastActive(shouldQueryLastActive);
	}

	/***
	 * Start with the stored configuration
	 * 
	 * @param applicationContext
	 */
	
	public static void startWithContext(Context applicationContext)
	{
		// Only the first non-null context is kept, converted to its application context. A null
		// argument leaves appContext unset, so getContext will still throw.
		if (appContext == null && applicationContext != null)
		{
			appContext = applicationContext.getApplicationContext();
		}
		// The caller's context, not the stored application context, goes to the inner start. No
		// configuration is updated here, unlike startWithConfig.
		InnerZalteriaSDK.startWithConfig(applicationContext);
		// started becomes true only if the inner start returns without throwing.
		started = true;
	}

	/***
	 * Start with ZKSDKConfiguration
	 * 
	 * @param applicationContext
	 * @param zkConfig
	 */
	public static void startWithConfig(Context applicationContext, ClientConfig zkConfig)
	{
		// Both checks run before any state changes, so a null argument leaves the SDK unstarted
		// and appContext untouched.
		if (zkConfig == null || applicationContext == null)
		{
			throw new RuntimeException("Context or ZKSDKConfiguration should not be null");
		}
		if (appContext == null)
		{
			appContext = applicationContext.getApplicationContext();
		}

		// need to start log file
		ZKLogToFile.getInstance();
		// productionMode changes only when a domain config is present; otherwise it keeps its
		// previous value, false by default.
		if (zkConfig.getDomainConfig() != null)
			productionMode = zkConfig.getDomainConfig().isProduction();

		// The config is stored before InnerZalteriaSDK starts, so the start reads the new values.
		ZKConfigHelper.getInstance().updateConfig(zkConfig);
		InnerZalteriaSDK.startWithConfig(applicationContext);
		started = true;
	}


	/***
	 * Start with domain credentials
	 * 
	 * @param applicationContext
	 * @param vendor
	 * @param reseller
	 * @param environment
	 * @param isProduction
	 */
	@Deprecated
	public static void startWithCredentials(Context applicationContext, String vendor, String reseller, String environment,
			boolean isProduction)
	{
		if (appContext == null && applicationContext != null)
		{
			appContext = applicationContext.getApplicationContext();
		}
		legacyStarted = true;
		// Requires an external storage folder from setExternalStorageFolder. Without it this
		// throws before productionMode or the domain config change.
		if (ZKFileStorage.getUI_Part_ExternalStorageFolder() == null)
			throw new RuntimeException("Please call the setStorageFolder() before calling this.");
		productionMode = isProduction;
		// Vendor, reseller and environment form a new domain config that replaces the one on the
		// stored configuration.
		DomainConfig domainConfig = new DomainConfig(vendor, reseller, environment);

		// The stored environment comes from isProduction, either Production or QA, while the raw
		// environment string still goes to InnerZalteriaSDK.start.
		domainConfig.setEnvironment(isProduction ? ServerEnvironment.Production : ServerEnvironment.QA);
		// Sets the domain config on the stored configuration directly instead of going through
		// updateConfig.
		ZKConfigHelper.getInstance().getConfiguration().setDomainConfig(domainConfig);
		InnerZalteriaSDK.start(applicationContext, vendor, reseller, environment, isProduction);
		started = true;
	}

	/***
	 * 
	 * @param zkConfig
	 */
	public static void updateConfig(ClientConfig zkConfig)
	{
		// The null check comes before the started check, so a null config fails the same way
		// before or after start.
		if (zkConfig == null)
		{
			throw new RuntimeException("Context or ZKSDKConfiguration should not be null");
		}
		// Only valid after a start method, because the inner update uses the appContext stored at
		// start.
		if (!started)
		{
			throw new RuntimeException("You should call this after calling start.");
		}

		// The new config is stored before the inner update runs, so the update sees the new
		// values.
		ZKConfigHelper.getInstance().updateConfig(zkConfig);
		InnerZalteriaSDK.updateWithConfig(appContext);
	}

	public static void notifyAppInBackground()
	{
		InnerZalteriaSDK.notifyAppInBackground();
	}

	public static void notifyAppInForeground()
	{
		InnerZalteriaSDK.notifyAppInForeground();
	}

	@Deprecated
	public static void playConnectingTone(boolean shouldPlayConnectingTone)
	{
		InnerZalteriaSDK.playConnectingToneForVoIPCalls(shouldPlayConnectingTone);
	}

	@Deprecated
	public static void enableCustomInitialChatSync()
	{
		InnerZalteriaSDK.enableCustomInitialChatSync();
	}

	public static AccountService getAccountManager()
	{
		return ZKAccountManagerImpl.getInstance();
	}

	public static Context getContext()
	{
		// Throws until a start method or setApplicationContext has stored a context.
		if (appContext == null)
			throw new RuntimeException("Please initialize Zalteria SDK in advance.");
		return appContext;
	}

	public static CallLogManager getCallHistoryManager()
	{
		return ZKCallHistoryManagerImpl.getInstance();
	}

	public static ContactsManager getContactsManager()
	{
		return ZKContactsManagerImpl.getInstance();
	}

	public static BootCompletedListener getEventsHandler()
	{
		return ZKEventsHandlerImpl.getInstance();
	}

	public static String getExternalStorageFolder()
	{
		return ZKFileStorage.getUI_Part_ExternalStorageFolder();
	}

	public static PermissionsHelper getHelperManager()
	{
		return ZKHelperManagerImpl.getInstance();
	}

	public static IMManager getIMManager()
	{
		return ZKIMManagerImpl.getInstance();
	}

	public static ProfileManager getProfileManager()
	{
		return ZKProfileManagerImpl.getInstance();
	}

	public static ClientConfig getConfiguration()
	{
		// Returns the same getConfigurationCompatibility() result that setConfigurationResourceId
		// edits.
		return ZKConfigHelper.getInstance().getConfigurationCompatibility();
	}

	public static LegacyCallControl getStaticConfigHelper()
	{
		// Creates a new helper on every call, unlike the other getters, which return the
		// getInstance() result of their implementation.
		return new ZKStaticConfigHelperImpl();
	}

	public static CallController getTelephonyManager()
	{
		return ZKTelephonyImpl.getInstance();
	}

	public static String getTemporaryStorageFolder()
	{
		return ZKFileStorage.getTemporaryStorageFolder();
	}

	public static String getThirdPartyLicenses()
	{
		return InnerZalteriaSDK.getThirdPartyLicensesString();
	}

	public static boolean isAppInForeground()
	{
		return InnerZalteriaSDK.isAppInForeground();
	}

	public static boolean isLegacyStarted()
	{
		return legacyStarted;
	}

	public static boolean isProductionMode()
	{
		return productionMode;
	}

	public static void setApplicationContext(Context context)
	{
		// Overwrites any stored context unconditionally. A null argument throws
		// NullPointerException when getApplicationContext is called.
		appContext = context.getApplicationContext();
	}

	@Deprecated
	public static void setArchiveMessageFetchCount(int messageCount)
	{
		InnerZalteriaSDK.setArchiveMessageFetchAccount(messageCount);
	}

	@Deprecated
	public static void placeholderOne()
	{

	}

	public static String getEmptyPlaceholder()
	{
		return ("");
	}

	@Deprecated
	public static void placeholderTwo()
	{
	}

}
