/*
 * Drives the login screen: it checks the typed user name and password against the device
 * preferences, then either signs in offline against the locally stored mobile device record or
 * runs a server download chain. Utils.isRestWebservice picks one of two variants: SOAP calls run
 * through AsyncTaskManager, while Retrofit calls write their REST response to the database in one
 * transaction on a background AsyncTask. Both variants test the connection, then download all
 * data. Then, when MobileDeviceDataDTO holds a nonempty static list of the latest downloaded
 * routes, they send that list to the mark-as-exported service, and only after that open
 * RoutesActivity. Credentials and the device ID are placed in RouteAssistantApp before any call,
 * because the SOAP requests and the response checks read them from there.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.RouteDownloadedDTO;
import abs.ra.dao.rest.DownloadRequestDTO;
import abs.ra.dao.rest.MarkRoutesAsExportedRequestDTO;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.SettingsPasswordDialog;
import abs.ra.util.ABSCripto;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservice.OnAsyncTaskCompleteListener;
import abs.ra.webservices.ErrorCodes;
import abs.ra.webservices.rest.AbsRetrofitCallback;
import abs.ra.webservices.rest.RetrofitClient;
import abs.ra.webservices.soap.DownloadAllDataWebService;
import abs.ra.webservices.soap.ErrorCodesEnum;
import abs.ra.webservices.soap.MarkRoutesAsExportedWebService;
import abs.ra.webservices.soap.TestConnectionWebService;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import org.ksoap2.serialization.SoapObject;

public class LogInActivity extends Activity
{
	/**
	 * Created lazily in onResume and reused for every SOAP call of this instance; it is null
	 * before the first resume.
	 */
	private AsyncTaskManager		taskManager;
	private Button					btnLogin;
	private EditText				editLogin;
	private EditText				editPass;
	private TextView				txtAppVersion;
	private CheckBox				saveLoginCheckBox;
	/**
	 * Both preference fields are set only by fillRememberedLoginCredentials; saveLoginPreferences
	 * needs the editor to exist already, and it does, because both run only while the remember
	 * checkbox is visible.
	 */
	private SharedPreferences		loginPreferences;
	private SharedPreferences.Editor	loginPrefsEditor;
	/**
	 * Static handle to the started instance, used only to close the soft keyboard; it is null
	 * between onStop and the next onStart.
	 */
	private static LogInActivity	currentAct	= null;
	private static final String		TAG			= LogInActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Any failure while binding views is logged and reported with a dialog instead of
		// crashing, so later lifecycle methods may find these fields unset.
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_login);
			btnLogin = (Button) findViewById(R.id.btnLogin);
			editLogin = (EditText) findViewById(R.id.editUserName);
			Utils.forceCapitalLetters(editLogin); 
			editPass = (EditText) findViewById(R.id.editPassword);
			saveLoginCheckBox = (CheckBox) findViewById(R.id.saveLoginCheckBox);
			txtAppVersion = (TextView) findViewById(R.id.txtAppVersion);
			txtAppVersion.setText(getString(R.string.txtAppVersion) + " "+RouteAssistantApp.retreiveInternalApplicationVersion(this));
		} catch (Exception e)
		{
			Utils.showSimpleMessageDialog(this, R.string.CODE_UNEXPECTED, null);
			RaLog.e(TAG, "Failed to initialize LogInActivity ", e);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs after onStart has registered the click handler, but clicks arrive only once the
		// activity is resumed, so the manager exists before any SOAP call.
		if(taskManager==null)
		{
			taskManager = new AsyncTaskManager();
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		currentAct = this;
		// The database must be ready before the click handler and the settings menu query it.
		DatabaseHelper.init(RouteAssistantApp.getContext());
		// Defaults to 0, which hides the remember-me checkbox when there are no device preferences
		// or no configuration value.
		int showRememberMeCredentialsVal = 0;
		if(RouteAssistantApp.getDevicePreferences()!=null)
		{
			ConfigurationDTO showRemeberMeCredentials = RouteAssistantApp.getConfigurationObject("SHOWREMEMBERMECREDENTIALS");
			if(showRemeberMeCredentials!=null && showRemeberMeCredentials.getPropertyValue()!=null)
			{
				// The property must be a decimal integer. For example, "0" hides the checkbox,
				// while "1" leaves its visibility untouched, so a nonzero value never shows again
				// a checkbox hidden in an earlier onStart.
				showRememberMeCredentialsVal = Integer.parseInt(showRemeberMeCredentials.getPropertyValue());
			}
		}
		if(showRememberMeCredentialsVal==0)
		{
			saveLoginCheckBox.setVisibility(View.GONE);
		}
		// Remembered credentials are loaded only while the checkbox is shown; this call also
		// creates the preference editor that saveLoginPreferences uses.
		if(saveLoginCheckBox.getVisibility()==View.VISIBLE)
		{
			fillRememberedLoginCredentials();
		}
		btnLogin.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Both fields are trimmed, so input made only of spaces is rejected as empty
					// by performValidation.
					final String userName = editLogin.getText().toString().trim();
					final String userPass = editPass.getText().toString().trim();
					boolean isValidInputData = performValidation(userName, userPass);
					if (isValidInputData)
					{
						if (saveLoginCheckBox.getVisibility() == View.VISIBLE)
						{
							saveLoginPreferences();
						}
						// Stored globally first because the SOAP requests and hasResponseErrors
						// read the current name, password and device ID from RouteAssistantApp.
						RouteAssistantApp.setCurrentUserName(userName);
						RouteAssistantApp.setCurrentPassword(userPass);
						MobileDeviceDataDTO mobileDeviceData = DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData();
						// -1 marks that no device record is stored; hasResponseErrors later looks
						// up local routes with this ID.
						long mobileDeviceID = (mobileDeviceData != null) ? mobileDeviceData.getId() : -1;
						RouteAssistantApp.setCurrentMobileDeviceID(mobileDeviceID);
						// Offline path: taken only when a stored device record exists for the same
						// user name, compared without regard to case; every other case downloads
						// from the server.
						if (mobileDeviceData != null && mobileDeviceData.getUserName().equalsIgnoreCase(userName))
						{
							String encryptedPass = "";
							try
							{
								// If encryption throws, a dialog is shown and the comparison below
								// still runs with the initial value.
								encryptedPass = ABSCripto.encryptPassword(userPass);
							} catch (Exception e)
							{
								Utils.showSimpleMessageDialog(LogInActivity.this, R.string.CODE_UNEXPECTED, null);
								RaLog.e(TAG, "Failed to encrypt password", e);
							}
							// Compares the encrypted typed password with the stored one. A match
							// restores the system user ID and skips the server when local routes
							// exist; a mismatch falls back to a download.
							if (mobileDeviceData.getPassword().equalsIgnoreCase(encryptedPass))
							{
								RouteAssistantApp.setCurrentSystemUserID(mobileDeviceData.getSystemUserID());
								List<RouteDTO> allRoutesReloaded = DatabaseHelper.getInstance().getRouteDbMgr().getAllRoutesForMobileDeviceData(mobileDeviceData.getId());
								// Correct credentials but no stored routes still trigger a
								// download, since there is nothing to show offline.
								if (allRoutesReloaded != null && allRoutesReloaded.size() > 0)
								{
									Utils.closeKeyboard(currentAct);
									 Intent intent = new Intent(getApplicationContext(), RoutesActivity.class);
									// CLEAR_TASK together with NEW_TASK ends the existing task, so
									// pressing back in RoutesActivity does not return to this
									// screen.
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							    	startActivity(intent);
								}else
								{
									callDownloadWebservice();
								}
							}else
							{
								callDownloadWebservice();
							}
						}else
						{
							callDownloadWebservice();
						}
					}
				}
			});
	}

	
	@Override
	protected void onStop()
	{
		// Cleared so the static field no longer refers to this stopped activity.
		currentAct = null;
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		// Saving on pause keeps the stored credentials in line with the checkbox, even when the
		// user leaves without pressing login.
		if (saveLoginCheckBox.getVisibility() == View.VISIBLE)
		{
			saveLoginPreferences();
		}
		super.onPause();
	}

	/**
	 * SOAP download step, reached only after the connection test returned "OK". The plant and PDA
	 * codes come from getDevicePreferences, which performValidation has already confirmed is
	 * non-null.
	 */
	private void callDownloadAllDataSoapWebService()
	{
		Utils.closeKeyboard(currentAct);
		RaLog.d(TAG,"callDownloadAllDataWebService");
		DownloadAllDataWebService webService = new DownloadAllDataWebService(this);
		SoapObject objRequest;
		try
		{
			objRequest = webService.createRequest(RouteAssistantApp.retrieveApplicationVersion(this),
												  RouteAssistantApp.getCurrentUserName(),
												  RouteAssistantApp.getCurrentPassword(),
												  RouteAssistantApp.getDevicePreferences().getPlantCode(),
												  RouteAssistantApp.getDevicePreferences().getPdaCode());
			taskManager.executeTask(webService, objRequest,getResources().getString(R.string.loading), new OnAsyncTaskCompleteListener<MobileDeviceDataDTO>()
			{
				@Override
				public void onTaskCompleteSuccess(MobileDeviceDataDTO result)
				{
					// Any response not treated as an error continues. If the shared list of latest
					// downloaded routes is null or empty, the chain stops here without opening
					// RoutesActivity.
					if(!hasResponseErrors(result))
					{
						RaLog.d(TAG,"callDownloadAllDataWebService - onTaskCompleteSuccess");
						if ((MobileDeviceDataDTO.getLatestRoutesDownloaded() != null) && (MobileDeviceDataDTO.getLatestRoutesDownloaded().size() > 0))
						{
							callMarkRoutesAsExportedDataWebService(MobileDeviceDataDTO.getLatestRoutesDownloaded());
						} 
					}
				}
				@Override
				public void onTaskFailed(Exception ex)
				{
					RaLog.e(TAG, ex.getMessage(), ex);
					ErrorCodes.showConnectionErrorsOnTaskFail(LogInActivity.this, ex, false);
				}
			});
		} catch (Exception e)
		{
			RaLog.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, showing one long toast for it:
	 * user name, password, device preferences, then host IP, plant code and PDA code, each
	 * rejected when null or empty.
	 */
	private boolean performValidation(String userName, String userPass)
	{
		Context context = getApplicationContext();
		boolean isValidInputData = true;
		if (userName.equals(""))
		{
			isValidInputData =false;
			CustomToast.showLong(context, R.string.CODE_LOGIN_EMPTY_USER);
		}else if(userPass.equals(""))
		{
			isValidInputData =false;
			CustomToast.showLong(context, R.string.CODE_LOGIN_EMPTY_USER);
		}else if(RouteAssistantApp.getDevicePreferences()==null)
		{
			isValidInputData =false;
			CustomToast.showLong(context, R.string.CODE_LOGIN_EMPTY_DEVICE_PREFERENCES);
		}else if(RouteAssistantApp.getDevicePreferences().getHostIP()==null || RouteAssistantApp.getDevicePreferences().getHostIP().equals(""))
		{
			isValidInputData =false;
			CustomToast.showLong(context, R.string.CODE_LOGIN_EMPTY_HOST);
		}else if(RouteAssistantApp.getDevicePreferences().getPlantCode()==null || RouteAssistantApp.getDevicePreferences().getPlantCode().equals(""))
		{
			isValidInputData =false;
			CustomToast.showLong(context, R.string.CODE_LOGIN_EMPTY_PLANT);
		}else if(RouteAssistantApp.getDevicePreferences().getPdaCode()==null || RouteAssistantApp.getDevicePreferences().getPdaCode().equals(""))
		{
			isValidInputData =false;
			CustomToast.showLong(context, R.string.CODE_LOGIN_EMPTY_PDA);
		}
		return isValidInputData;
	}

	/**
	 * Returns true only when the caller should stop, and a null result gives false. "OK" is no
	 * error. Codes that ErrorCodes.checkAndShowGenericErrors recognises count as errors, with
	 * their message already shown; any other code goes on to the route-specific branches.
	 */
	private boolean hasResponseErrors(MobileDeviceDataDTO result)
	{
		Context context = getApplicationContext();
		boolean hasErrors = false;
		if ((result != null))
		{
			String errorCode = result.getErrorCode();
			RaLog.d(TAG,"callDownloadAllDataWebService - hasResponseErrors" + errorCode);
			if (errorCode.equals("OK"))
			{
				hasErrors = false;
			} else if(ErrorCodes.checkAndShowGenericErrors(context, errorCode))
			{
				hasErrors = true;
			}else
			{
				// Routes already stored under the current device ID, which is -1 when none was
				// found at login, decide how ERR_ROUTE_002 is handled.
				List<RouteDTO> routesReloaded = DatabaseHelper.getInstance().getRouteDbMgr().getAllRoutesForMobileDeviceData(RouteAssistantApp.getCurrentMobileDeviceID());
				// ERR_ROUTE_002 with local routes present is accepted. The stored device record is
				// updated with the current user name and password, and an information dialog says
				// nothing new was downloaded.
				if (errorCode.equals("ERR_ROUTE_002")
						&& routesReloaded!=null && routesReloaded.size()>0)
				{
					hasErrors = false;
					MobileDeviceDataDTO existingMobileDeviceData = DatabaseHelper.getInstance().getMobileDeviceDataDbManager()
							.queryForId(RouteAssistantApp.getCurrentMobileDeviceID());
					existingMobileDeviceData.setUserName(RouteAssistantApp.getCurrentUserName());
					try
					{
						existingMobileDeviceData.setPassword(RouteAssistantApp.getCurrentPassword());
					} catch (Exception e)
					{
						Utils.showSimpleMessageDialog(this, ErrorCodesEnum.CODE_UNEXPECTED.getErrorValue(),
								null);
						RaLog.e(TAG, "Failed to encrypt password", e);
					}
					DatabaseHelper.getInstance().getMobileDeviceDataDbManager().update(existingMobileDeviceData);
					Utils.showSimpleMessageDialog(this, R.string.msgNoNewInformationDownloaded, null);
				} else if (errorCode.equals("ERR_ROUTE_002")
						&& (routesReloaded== null || routesReloaded.size()<1))
				{
					hasErrors = true;
					Utils.showSimpleMessageDialog(this, 
							ErrorCodesEnum.CODE_ROUTE_STATUS_NODATAFOUND.getErrorValue(), 
							null);
				} else if(errorCode.equals("ERR_SRV_VERSION"))
				{
					hasErrors = false;
					Utils.showSimpleMessageDialog(this, 
							ErrorCodesEnum.CODE_INCORRECT_SERVER_VERSION.getErrorValue(), 
							null);
				}
			}
		}
		// Codes not matched by any branch above reach this point with false.
		return hasErrors;
	}

	/**
	 * Reads the fields directly, so it also works from onPause. When checked, it stores the flag,
	 * user name and encrypted password in one commit; if encryption throws, any earlier stored
	 * password stays while the rest is still committed. When unchecked, clear removes every key in
	 * the preference file.
	 */
	private void saveLoginPreferences()
	{
		String txtUserNameValue = editLogin.getText().toString().trim();
		String txtPasswordvalue = editPass.getText().toString().trim();
		if (saveLoginCheckBox.isChecked())
		{
			loginPrefsEditor.putBoolean("saveLogin", true);
			loginPrefsEditor.putString("username", txtUserNameValue);
			try
			{
				loginPrefsEditor.putString("password", ABSCripto.encryptPassword(txtPasswordvalue));
			} catch (Exception e)
			{
				RaLog.e(TAG, "Failed to encrypt password", e);
			}
			loginPrefsEditor.commit();
		} else
		{
			loginPrefsEditor.clear();
			loginPrefsEditor.commit();
		}
	}

	/**
	 * Must run before saveLoginPreferences, because it creates the shared editor. Name and
	 * decrypted password are filled only when the saveLogin flag is true; a decryption failure
	 * leaves the password field as it was but still ticks the checkbox.
	 */
	private void fillRememberedLoginCredentials()
	{
		loginPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);
		loginPrefsEditor = loginPreferences.edit();
		Boolean saveLogin = loginPreferences.getBoolean("saveLogin", false);
		if (saveLogin == true)
		{
			editLogin.setText(loginPreferences.getString("username", ""));
			try
			{
				editPass.setText(ABSCripto.decryptPassword(loginPreferences.getString("password", null)));
			} catch (Exception e)
			{
				RaLog.e(TAG, "Failed to decrypt password", e);
			}
			saveLoginCheckBox.setChecked(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_login_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// The access password dialog is required only when device preferences and a stored device
		// record both exist; otherwise SettingsActivity opens directly with access mode 2.
		if (id == R.id.action_settings)
		{
			if (RouteAssistantApp.getDevicePreferences()!=null)
			{
				MobileDeviceDataDTO mobileDeviceData = DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData();
				if (mobileDeviceData != null)
				{
					FragmentManager fm = getFragmentManager();
					SettingsPasswordDialog accessPasswordDialog = new SettingsPasswordDialog();
					Bundle args = new Bundle();
					args.putString("PARAM_TITLE", getString(R.string.txtSettingsMode));
					accessPasswordDialog.setArguments(args);
					accessPasswordDialog.show(fm, "");
				} else
				{
					Intent intent = new Intent(LogInActivity.this, SettingsActivity.class);
					intent.putExtra("PARAM_ACCESS_MODE", 2);
					LogInActivity.this.startActivity(intent);
				}
			} else
			{
				Intent intent = new Intent(LogInActivity.this, SettingsActivity.class);
				intent.putExtra("PARAM_ACCESS_MODE", 2);
				LogInActivity.this.startActivity(intent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * SOAP entry point: tests the connection first, and only a result of exactly "OK" goes on to
	 * the download; any other text shows the connection-not-OK dialog.
	 */
	private void callTestAndDownloadSoapWebService() 
	{
		RaLog.d(TAG, "callTestAndDownloadWebService");
		Utils.closeKeyboard(currentAct);
		TestConnectionWebService testConnectionWS = new TestConnectionWebService(this);
		SoapObject objRequest;
		try
		{
			objRequest = testConnectionWS.createRequest();
			taskManager.executeTask(testConnectionWS, objRequest, getResources().getString(R.string.loading), new OnAsyncTaskCompleteListener<String>()
			{
				@Override
				public void onTaskCompleteSuccess(final String result) 
				{
					RaLog.d(TAG, result);
					if (result.equals("OK"))
					{
						callDownloadAllDataSoapWebService();
					}
					else
					{
						Utils.showSimpleMessageDialog(LogInActivity.this, R.string.CODE_TEST_CONNECTION_NOT_OK, null);
					}
				}
				@Override
				public void onTaskFailed(Exception ex)
				{
					ErrorCodes.showConnectionErrorsOnTaskFail(LogInActivity.this, ex, false);
				}
			});
			
		} catch (Exception e)
		{
			RaLog.e(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * Sends the given route list with the same app version, credentials and device codes as the
	 * download, and opens RoutesActivity as a fresh task when the reply has no errors.
	 */
	private void callMarkRoutesAsExportedDataWebService(List<RouteDownloadedDTO> router) 
	{ 
		RaLog.d(TAG, "callMarkRoutesAsExportedDataWebService"); 
		MarkRoutesAsExportedWebService webService = new MarkRoutesAsExportedWebService(this); 
		SoapObject objRequest;
		try 
		{ 
			objRequest = webService.createRequest(RouteAssistantApp.retrieveApplicationVersion(this),
												  RouteAssistantApp.getCurrentUserName(),
												  RouteAssistantApp.getCurrentPassword(),
												  RouteAssistantApp.getDevicePreferences().getPlantCode(),
												  RouteAssistantApp.getDevicePreferences().getPdaCode(),
												  router);
			taskManager.executeTask(webService, objRequest,getResources().getString(R.string.msgMarkAsExported), new OnAsyncTaskCompleteListener<String>() 
			{ 
				@Override 
				public void onTaskCompleteSuccess(String result) 
				{
					if (!hasMarkRoutesAsExportedResponseErrors(result)) 
					{ 
						Intent intent = new Intent(getApplicationContext(), RoutesActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    	startActivity(intent);
					} 
				}
				@Override 
				public void onTaskFailed(Exception ex) 
				{
					ErrorCodes.showConnectionErrorsOnTaskFail(LogInActivity.this, ex, false);
				}
			}); 
		} catch (Exception e) 
		{ 
			RaLog.e(TAG, e.getMessage(), e); 
		} 
	}
	
	/**
	 * Null, empty and "OK" all count as success. Any other text is an error only when
	 * ErrorCodes.checkAndShowGenericErrors recognises it, so unknown codes also let the caller go
	 * on.
	 */
	private boolean hasMarkRoutesAsExportedResponseErrors(String result)
	{
		Context context = getApplicationContext();
		boolean hasErrors = false;
		if ((result != null) && !result.equals(""))
		{
			if (result.equals("OK"))
			{
				hasErrors = false;
			} else
			{
				if(ErrorCodes.checkAndShowGenericErrors(context, result))
				{
					hasErrors = true;
				}
			}
		}
		return hasErrors;
	}
	
	/**
	 * Chooses REST or SOAP through Utils.isRestWebservice; both variants begin with a connection
	 * test.
	 */
	private void callDownloadWebservice()
	{
		if(Utils.isRestWebservice())
		{
			callTestAndDownloadRestWebService();
		}else
		{
			callTestAndDownloadSoapWebService();
		}
	}
	
	/**
	 * REST entry point: a reply equal to ErrorCodesEnum.CODE_OK's error code leads to the
	 * download, and any other reply shows the connection-not-OK dialog.
	 */
	private void callTestAndDownloadRestWebService()
	{
		Utils.closeKeyboard(currentAct);
		RetrofitClient.testConnection().enqueue(new AbsRetrofitCallback<String>(this, getString(R.string.loading))
        {
			@Override
	        public void onSuccessResponse(String result)
	        {
				RaLog.d(TAG, result);
				if(result.equals(ErrorCodesEnum.CODE_OK.getErrorCode()))
				{
					callRestDownloadWebService();
				}else
				{
					Utils.showSimpleMessageDialog(LogInActivity.this, R.string.CODE_TEST_CONNECTION_NOT_OK, null);
				}
			}
        });
	}
	
	/**
	 * The REST request body carries only app version, plant code and mobile device code, not the
	 * credentials used by the SOAP request.
	 */
	private void callRestDownloadWebService()
	{
		DownloadRequestDTO dto = new DownloadRequestDTO();
		dto.setAppVersion(RouteAssistantApp.retrieveApplicationVersion(this));
		dto.setPlantCode(RouteAssistantApp.getDevicePreferences().getPlantCode());
		dto.setMobileDeviceCode(RouteAssistantApp.getDevicePreferences().getPdaCode());
		RetrofitClient.getApiRestService().downloadAllData(RouteAssistantApp.getWSPath(), dto).enqueue(new AbsRetrofitCallback<MobileDeviceRestDataDTO>(this, getString(R.string.msgDownloadingData))
		{
			@Override
			public void onSuccessResponse(MobileDeviceRestDataDTO result)
			{
				try
				{
					// hasResponseErrors accepts this response as a MobileDeviceDataDTO, so
					// messages for bad codes are shown before anything is saved; the same check
					// runs again on the saved result.
					if(!hasResponseErrors(result))
					{
						new SavingDownloadedData().execute(result);
					}
				} catch (Exception e)
				{
					RaLog.e(TAG, e);
				}
			}
		});
	}

	/**
	 * onPreExecute and onPostExecute run on the main thread and own the progress dialog, while
	 * doInBackground does the database writes off the main thread. The saved result is kept in a
	 * field to pass from the background step to onPostExecute.
	 */
	private class SavingDownloadedData extends AsyncTask<MobileDeviceRestDataDTO, Void, Void> 
	{ 
		
		private ProgressDialog progressDialog; 
		private MobileDeviceRestDataDTO mobileDeviceRestDataDTO;
		@Override 
		protected void onPreExecute() 
		{ 
			progressDialog= ProgressDialog.show(LogInActivity.this, "", getResources().getString(R.string.msgSavingData)); 
		}
		@Override
		protected Void doInBackground(MobileDeviceRestDataDTO... serviceResponses) 
		{ 
			// Null when the transaction failed.
			mobileDeviceRestDataDTO = saveRestMobileDeviceData(serviceResponses[0]); 
			return null; 
		}
		@Override 
		protected void onPostExecute(Void result) 
		{ 
			progressDialog.dismiss();
			checkForSavingErrorsAndCallMarkRoutesAsExported(mobileDeviceRestDataDTO); 
		} 
	} 
	
	/**
	 * Runs the store and post-processing in one ORMLite transaction, so an exception rolls back
	 * every write, and the SQLException is logged and null returned. Post-processing runs only
	 * when storing returned the OK code; the res returned by the store step must not be null.
	 */
	private MobileDeviceRestDataDTO saveRestMobileDeviceData(final MobileDeviceRestDataDTO mDeviceRestData)
	{
		MobileDeviceRestDataDTO result = null; 
		try 
		{ 
			result = TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), 
					 (Callable<MobileDeviceRestDataDTO>)() -> {
						 MobileDeviceRestDataDTO res = getAndSaveMobileDeviceRestData(mDeviceRestData);
						 if(ErrorCodesEnum.CODE_OK.getErrorCode().equals(res.getErrorCode()))
							{
								DatabaseHelper.getInstance().getWearerInventoryDBMgr().postProcessUpdateLinkWearerInvAndInvLines();
							} 
						return res;
					});
		} catch (SQLException e) 
		{
			RaLog.e(TAG, e); 
		} 
		return result;
	}
	
	private MobileDeviceRestDataDTO getAndSaveMobileDeviceRestData(final MobileDeviceRestDataDTO mDeviceRestData) throws SQLException 
	{ 
		 // The DTO returned by storeDownloadInfo is passed on as is; its error code drives
		 // post-processing and the later checks.
		 MobileDeviceRestDataDTO result = MobileDeviceRestDataDTO.storeDownloadInfo(mDeviceRestData, this);
		 return result;
	}
	
	/**
	 * A null result means the save failed and shows the unexpected-error dialog. Otherwise errors
	 * are checked again, and mark-as-exported runs only when the shared latest-routes list is
	 * nonempty; when it is empty, nothing opens RoutesActivity.
	 */
	private void checkForSavingErrorsAndCallMarkRoutesAsExported(MobileDeviceRestDataDTO result)
	{
		if( result!=null && !hasResponseErrors(result))
		{
			RaLog.d(TAG, "loginWebService - onSuccessResponse");
			if(MobileDeviceDataDTO.getLatestRoutesDownloaded()!=null && !MobileDeviceDataDTO.getLatestRoutesDownloaded().isEmpty())
			{
				callMarkRoutesAsExportedRestService();
			}
		}else if(result==null)
		{
			Utils.showSimpleMessageDialog(this, R.string.CODE_UNEXPECTED, null);
		}
	}
	
	/**
	 * The route list comes from MobileDeviceDataDTO's static latest-routes list, which the caller
	 * has just checked is nonempty; a reply without errors makes RoutesActivity replace the
	 * current task.
	 */
	private void callMarkRoutesAsExportedRestService()
	{
		MarkRoutesAsExportedRequestDTO dto = new MarkRoutesAsExportedRequestDTO();
		dto.setAppVersion(RouteAssistantApp.retrieveApplicationVersion(this));
		dto.setPlantCode(RouteAssistantApp.getDevicePreferences().getPlantCode());
		dto.setMobileDeviceCode(RouteAssistantApp.getDevicePreferences().getPdaCode());
		dto.setRoutesList(MobileDeviceDataDTO.getLatestRoutesDownloaded());
		RetrofitClient.getApiRestService().markRoutesAsExportedToPDA(RouteAssistantApp.getWSPath(), dto).enqueue(new AbsRetrofitCallback<String>(this, getString(R.string.msgMarkAsExported))
		{
			@Override
			public void onSuccessResponse(String resultMarkRoutesService)
			{
				if (!hasMarkRoutesAsExportedResponseErrors(resultMarkRoutesService)) 
				{ 
					Intent intent = new Intent(getApplicationContext(), RoutesActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    	startActivity(intent);
				} 
			}
		});
	}
}
