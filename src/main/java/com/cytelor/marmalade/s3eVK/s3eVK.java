/*
 * Connects a native layer to the VK Android SDK. Native code calls the public methods to start the
 * SDK, log in or out, send API requests or open a share dialog, and results return through the
 * native callback methods. onActivityCreate stores the instance in a static field, and
 * onActivityResult passes login results to the SDK. The isResumed flag is set true only by
 * s3eVKInitSDK and is cleared by login, logout and request sending. The session wake-up result is
 * therefore reported only if none of those calls came first.
 */
package com.cytelor.marmalade.s3eVK;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.absolutist.viewer.ActivityListener;
import com.cytelor.marmalade.LoaderAPI;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.dialogs.VKShareDialog;
import com.vk.sdk.dialogs.VKShareDialogBuilder;

public class s3eVK extends ActivityListener {
		
	/**
	 * Static handle to the listener instance, assigned in onActivityCreate.
	 */
	public static s3eVK sInstance = null;
	public Uri startUri = null;
	public boolean isResumed = false;
	public String schemeVB;
	
	/**
	 * Holds five strings and is the argument type of the native s3eVKGiftRequestCallback.
	 */
	public class s3eVKResponse {
		
			public s3eVKResponse(String data, String id, String from, String to, String message)
			{
				m_data = data;
				m_id = id;
				m_from = from;
				m_to = to;
				m_message = message;
			}
		
			String m_data;
			String m_id;
			String m_from;
			String m_to;
			String m_message;
		}
	
	public void s3eVKAutorize(String[] scope){
		// Clearing the flag keeps a late wake-up result from also sending a token after this
		// explicit login. The login token itself arrives through onActivityResult.
		isResumed = false;
		VKSdk.login(LoaderAPI.getActivity(), scope);
	}
	
	public void s3eVKLogout(){
		isResumed = false;
		VKSdk.logout();
	}
	
	public void s3eVKCheckInitURL(){
	}
	
	public void s3eVKInitSDK( int pAppID){
		VKSdk.customInitialize( LoaderAPI.getActivity().getApplicationContext(), pAppID, "");
		// Set after initialising so the wake-up callback below reports to native code only while
		// no login, logout or request call has cleared it.
		isResumed = true;
		VKSdk.wakeUpSession(LoaderAPI.getActivity().getApplicationContext(), new VKCallback<VKSdk.LoginState>() {
			@Override
			public void onResult(VKSdk.LoginState res) {
				log("s3eVKInitSDK wakeUpSession onResult");
				if ( isResumed )
				{
					switch (res) {
					case LoggedIn:
						log("s3eVKInitSDK wakeUpSession LoggedIn");
						// Sends the cached token string to the same native callback that the
						// interactive login flow uses.
						s3eVKRequestCallback(VKAccessToken.currentToken().accessToken);
						break;
					case LoggedOut:
						log("s3eVKInitSDK wakeUpSession LoggedOut");
						break;
					// Pending and Unknown only log, so native code receives nothing in those
					// states.
					case Pending:
					case Unknown:
						log("s3eVKInitSDK wakeUpSession LoggedOut");
						break;
					}
				}
			}
			@Override
			public void onError(VKError error) {
				if ( isResumed )
				{
					log("s3eVKInitSDK wakeUpSession onError");
				}
			}
		});
	}
	
	public void s3eVKSendRequest(String pMethod, String pParams, String pPhotos){
		isResumed = false;
		if( pMethod.equals("users.get"))
		{
			// pParams must be a single key=value pair. For example, "user_ids=1" splits into
			// ["user_ids","1"]. A string without "=" throws ArrayIndexOutOfBoundsException.
			String [] parameters = pParams.split("=");
			VKRequest request = VKApi.users().get(VKParameters.from(parameters[0], parameters[1]));
			executeRequestUiIfNeeded(request, mRequestListener);
		}
		else if(pMethod.equals("apps.getFriendsList"))
		{
			// Needs at least four comma-separated key=value pairs. For example, "a=1,b=2,c=3,d=4"
			// gives the eight strings passed in order, and any extra pairs are ignored.
			String [] parameters = pParams.split(",");
			String[] pair = parameters[0].split("=");
			String param1 = pair[0];
			String param2 = pair[1];
			pair = parameters[1].split("=");
			String param3 = pair[0];
			String param4 = pair[1];
			pair = parameters[2].split("=");
			String param5 = pair[0];
			String param6 = pair[1];
			pair = parameters[3].split("=");
			String param7 = pair[0];
			String param8 = pair[1];
			VKRequest request = new VKRequest(pMethod, VKParameters.from( param1, param2, param3, param4, param5, param6, param7, param8));
			executeRequestUiIfNeeded(request, mRequestListener);
		}
		
		else if(pMethod.equals("apps.sendRequest"))
		{
			String [] parameters = pParams.split(",");
			String[] pair = parameters[0].split("=");
			String param1 = pair[0];
			String param2 = pair[1];
			pair = parameters[1].split("=");
			String param3 = pair[0];
			String param4 = pair[1];
			pair = parameters[2].split("=");
			String param5 = pair[0];
			String param6 = pair[1];
			// Three pairs come from pParams, and pPhotos is sent as the value of the "text" key.
			VKRequest request = new VKRequest(pMethod, VKParameters.from( param1, param2, param3, param4, param5, param6, "text", pPhotos));
			executeRequestUiIfNeeded(request, mRequestListener);
		}
		else if(pMethod.equals("apps.Share"))
		{
			String [] parameters = pParams.split(",");
			// A single space marks a missing value. For example, with "x=,y=z", "x=".split("=")
			// yields ["x"] of length 1, so param1 stays " ".
			String param1 = " ";
			String param2 = " ";
			if ( parameters.length > 1 )
			{
				if ( parameters[0].split("=").length > 1)
					param1 = parameters[0].split("=")[1];
				if ( parameters[1].split("=").length > 1)
					param2 = parameters[1].split("=")[1];
			}
			VKShareDialogBuilder builder = new VKShareDialogBuilder(); 
			// For sharing, pPhotos supplies the post text rather than an attachment.
			builder.setText(pPhotos); 
			// The link is attached only when both pairs carried a value.
			if ( !param1.equals(" ") && !param2.equals(" ") )
				builder.setAttachmentLink(param1, param2) ;
			builder.setShareDialogListener(new VKShareDialog.VKShareDialogListener() 
			{ 
			   public void onVkShareComplete(int postId) 
			   { 
				   // Completion reports an empty payload. Cancel and error both use the error
				   // callback, and cancel sends an empty string.
				   s3eVKInfoRequestCallback("");
			   } 
			  public void onVkShareCancel() 
			   { 
				   s3eVKInfoRequestErrorCallback("");
			   } 
			   public void onVkShareError(VKError error) 
			   { 
				   s3eVKInfoRequestErrorCallback(error.toString());
			   } 
			}); 
			builder.show(LoaderAPI.getActivity().getFragmentManager(), "VK_SHARE_DIALOG"); 
		}
		else if(pMethod.equals("groups.get") || pMethod.equals("groups.join"))
		{
			// Takes exactly one key=value pair, as in the users.get case.
			String [] parameters = pParams.split("=");
			String param1 = parameters[0];
			String param2 = parameters[1];
			VKRequest request = new VKRequest(pMethod, VKParameters.from( param1, param2));
			executeRequestUiIfNeeded(request, mRequestListener);
		}
		
	}
	
	/**
	 * Execute request on the main thread
	 * @param request Request to execute
	 * @param listener Listener for the request result
	 */
	private void executeRequestUiIfNeeded(final VKRequest request, final VKRequest.VKRequestListener listener) {
		// Executes directly when already on the main thread; otherwise it posts to the activity's
		// UI thread.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			request.executeWithListener(listener);
		} else {
			LoaderAPI.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					request.executeWithListener(listener);
				}
			});
		}
	}
	
	public void onActivityCreate(Bundle savedInstanceState){
		sInstance = this;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		log("onNewIntent");
	   super.onNewIntent(intent);
	}
	
	private void resolveIntent(Intent intent){
	}
	
	public void handleAppAuthenticationReply(Uri data){
	}
	
	private void log(String string) {
		Log.d("s3eVK", string);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		VKCallback<VKAccessToken> callback = new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
            	s3eVKRequestCallback(res.accessToken);
            }
            @Override
            public void onError(VKError error) {
                // An empty token string tells native code that the login failed.
                s3eVKRequestCallback("");
            }
        };
        
        // The SDK returns false for results that are not its own, which then go to the base
        // listener.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, callback)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
       

	}
	
	public native void s3eVKRequestCallback(String access_token);
	public native void s3eVKGiftRequestCallback(s3eVKResponse response);
	public native void s3eVKInfoRequestCallback(String payload);
	public native void s3eVKInfoRequestErrorCallback(String payload);
	
	/**
	 * Shared by every API request sent from s3eVKSendRequest. It forwards the response JSON or the
	 * error text to native code, and progress and retry events are ignored.
	 */
	VKRequest.VKRequestListener mRequestListener = new VKRequest.VKRequestListener() {

        @Override
        public void onComplete(VKResponse response) {
            s3eVKInfoRequestCallback(response.json.toString());
        }

		@Override
		public void onError(VKError error) {
			s3eVKInfoRequestErrorCallback(error.toString());
		}
		@Override
		public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal){
			
		}
		@Override
		public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
			
		}
    };
}
