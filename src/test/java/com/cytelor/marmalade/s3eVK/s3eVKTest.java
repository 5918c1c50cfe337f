/*
 * Checks s3eVK's behaviour through the s3eVKExample helpers: registration on create, how sign-in
 * results map to the token callback, replay of the saved token until logout, how request
 * parameters are split and sent, the error callback when the server is down, and the share dialog.
 * Every test begins with start, so each one has a new loader activity and Game.
 */
package com.cytelor.marmalade.s3eVK;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.cytelor.marmalade.s3eVK.s3eVKExample.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.absolutist.viewer.LoaderActivity;
import com.vk.sdk.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import vkapi.VKApiServer;

@RunWith(RobolectricTestRunner.class)
public class s3eVKTest {
	/**
	 * With no token saved, this init adds no callback, so got starts empty in every test.
	 */
	static Game init() throws Exception {
		Game game = start();
		game.s3eVKInitSDK(1);
		return game;
	}

	@Test
	public void loaderActivityCreateRegistersTheExtension() throws Exception {
		assertSame(start(), s3eVK.sInstance);
	}

	@Test
	public void signInGivesTheTokenAndCancelAnEmptyOne() throws Exception {
		Game game = init();
		signIn(game, RESULT_OK, "t1");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		signIn(game, RESULT_CANCELED, "t2");
		// A result for request code 7 from an unrelated intent must not produce a callback. The
		// assert below expects only the two sign-in entries.
		Intent other = new Intent();
		LoaderActivity.m_Activity.startActivityForResult(other, 7);
		shadowOf(LoaderActivity.m_Activity).receiveResult(other, RESULT_OK, null);
		assertEquals(asList("s3eVKRequestCallback: t1", "s3eVKRequestCallback: "), game.await(2));
	}

	@Test
	public void initSDKGivesTheSavedTokenUntilLogout() throws Exception {
		Game game = init();
		signIn(game, RESULT_OK, "t3");
		game.s3eVKInitSDK(1);
		// Waiting here makes sure the replayed token has arrived before logout runs.
		game.await(2);
		game.s3eVKLogout();
		game.s3eVKInitSDK(1);
		// After logout the init adds nothing, so got holds just the sign-in token and its replay.
		assertEquals(asList("s3eVKRequestCallback: t3", "s3eVKRequestCallback: t3"), game.await(2));
	}

	static void sends(Game game, String pMethod, String pParams, String pPhotos, String parameters) throws Exception {
		request(game, pMethod, pParams, pPhotos);
		String got = game.got.get(game.got.size() - 1);
		// The single quotes are swapped for double quotes to build the expected JSON prefix. The
		// trailing comma requires at least one more echoed pair after the ones listed.
		assertTrue(got, got.startsWith("s3eVKInfoRequestCallback: {\"response\":{" + parameters.replace('\'', '"') + ","));
	}

	@Test
	public void requestsSendTheParsedParametersAndFailuresGiveTheErrorCallback() throws Exception {
		Game game = init();
		// From "user_ids=1=x" only "1" is sent as the value; the text after the second '=' is
		// dropped.
		sends(game, "users.get", "user_ids=1=x", "", "'user_ids':'1'");
		// Only the first four pairs are sent, and the next line checks that "e" is absent.
		sends(game, "apps.getFriendsList", "a=1,b=2,c=3,d=4,e=5", "", "'a':'1','b':'2','c':'3','d':'4'");
		assertFalse(game.got.get(1).contains("\"e\""));
		// For apps.sendRequest, the third argument is sent as the text parameter.
		sends(game, "apps.sendRequest", "a=1,b=2,c=3", "hi", "'a':'1','b':'2','c':'3','text':'hi'");
		sends(game, "groups.join", "group_id=4", "", "'group_id':'4'");
		game.s3eVKSendRequest("groups.leave", "group_id=4", "");
		VKApiServer.stop();
		request(game, "groups.get", "group_id=4", "");
		// Four sends gave four entries. A total of five shows that groups.leave added none, while
		// groups.get, sent with the server stopped, added the error callback.
		assertEquals(5, game.got.size());
		assertTrue(game.got.get(4).startsWith("s3eVKInfoRequestErrorCallback: "));
	}

	@Test
	public void shareSendsOrCancelsWithTheLinkOnlyWhenBothPairsHaveValues() throws Exception {
		Game game = init();
		signIn(game, RESULT_OK, "t4");
		game.await(1);
		Dialog dialog = share(game, "title=T,link=https://example.com/x", "hi").getDialog();
		assertEquals("T", ((TextView) dialog.findViewById(R.id.linkTitle)).getText().toString());
		assertEquals("example.com", ((TextView) dialog.findViewById(R.id.linkHost)).getText().toString());
		dialog.findViewById(R.id.sendButton).performClick();
		assertEquals("s3eVKInfoRequestCallback: ", game.await(2).get(1));
		// An empty title value hides the link attachment even though link has a value.
		dialog = share(game, "title=,link=https://example.com/x", "hi").getDialog();
		assertFalse(dialog.findViewById(R.id.attachmentLinkLayout).isShown());
		dialog.cancel();
		// Cancelling the dialog gives the error callback with an empty payload.
		assertEquals("s3eVKInfoRequestErrorCallback: ", game.await(3).get(2));
	}

	@Test
	public void newIntentIsLogged() throws Exception {
		start();
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(LoaderActivity.m_Activity, new Intent());
		// onNewIntent on the loader reaches s3eVK's listener, which logs under the tag "s3eVK".
		assertEquals("onNewIntent", ShadowLog.getLogsForTag("s3eVK").get(0).msg);
	}
}
