package com.cytelor.marmalade.s3eVK;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import com.absolutist.viewer.LoaderActivity;
import com.vk.sdk.VKServiceActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import vkapi.VKApiServer;

/** Plays the game: runs each s3eVK job in turn and prints what the callbacks get. mvn -q test -Dtest=s3eVKExample */
@RunWith(RobolectricTestRunner.class)
public class s3eVKExample {
	/** The game's native side: each callback prints what it gets and keeps it. */
	public static class Game extends s3eVK {
		/**
		 * Entries are only ever appended, so a caller can wait for size() + 1 and then read the
		 * last entry as the newest callback.
		 */
		public final List<String> got = new ArrayList<>();

		void got(String callback) {
			System.out.println("  " + callback);
			got.add(callback);
		}

		@Override
		public void s3eVKRequestCallback(String access_token) {
			got("s3eVKRequestCallback: " + access_token);
		}

		@Override
		public void s3eVKGiftRequestCallback(s3eVKResponse response) {
			got("s3eVKGiftRequestCallback: " + response.m_data);
		}

		@Override
		public void s3eVKInfoRequestCallback(String payload) {
			got("s3eVKInfoRequestCallback: " + payload);
		}

		@Override
		public void s3eVKInfoRequestErrorCallback(String payload) {
			got("s3eVKInfoRequestErrorCallback: " + payload);
		}

		/** Runs the main looper until count callbacks have come, for ten seconds at most. */
		public List<String> await(int count) throws InterruptedException {
			// There are 1000 rounds of at most 10 ms sleep, so about ten seconds in all. The list
			// is returned even if count was never reached, so callers check its contents
			// themselves.
			for (int i = 0; i < 1000; i++) {
				// idle runs the tasks queued on the main looper, which lets callbacks posted there
				// arrive between rounds.
				shadowOf(Looper.getMainLooper()).idle();
				if (got.size() >= count) break;
				Thread.sleep(10);
			}
			return got;
		}
	}

	/** Starts VK's API stand-in and the loader activity with a new game's s3eVK registered. */
	public static Game start() throws Exception {
		VKApiServer.start();
		Game game = new Game();
		ActivityController<LoaderActivity> loader = Robolectric.buildActivity(LoaderActivity.class);
		// The listener has to be added before setup, because setup runs onCreate, and onCreate
		// passes onActivityCreate only to the listeners registered at that moment.
		loader.get().listeners.add(game);
		loader.setup();
		return game;
	}

	/** Signs in through s3eVKAutorize, with VK's sign-in page played: RESULT_OK signs in as token. */
	public static void signIn(Game game, int resultCode, String token) {
		game.s3eVKAutorize(new String[] {"friends"});
		ShadowActivity loader = shadowOf(LoaderActivity.m_Activity);
		// The next activity that s3eVKAutorize started for a result is taken as VK's sign-in page.
		// Its intent and request code are replayed below.
		ShadowActivity.IntentForResult started = loader.getNextStartedActivityForResult();
		VKServiceActivity vk = Robolectric.buildActivity(VKServiceActivity.class, started.intent).setup().get();
		// The token extra is in query form. For token "t1" it reads
		// access_token=t1&user_id=1&expires_in=0. The same extra is sent with RESULT_CANCELED, and
		// the tests expect an empty token in that case.
		vk.onActivityResultPublic(started.requestCode, resultCode,
				new Intent().putExtra("extra-token-data", "access_token=" + token + "&user_id=1&expires_in=0"));
		// This hands VK's activity result back to the loader, which passes onActivityResult on to
		// the registered Game.
		loader.receiveResult(started.intent, shadowOf(vk).getResultCode(), shadowOf(vk).getResultIntent());
	}

	/** Opens VK's share dialog through s3eVKSendRequest("apps.Share", pParams, text). */
	public static DialogFragment share(Game game, String pParams, String text) {
		game.s3eVKSendRequest("apps.Share", pParams, text);
		// The idle lets the dialog fragment attach before the lookup. If no fragment has the tag,
		// the cast returns null.
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogFragment) LoaderActivity.m_Activity.getFragmentManager().findFragmentByTag("VK_SHARE_DIALOG");
	}

	static void request(Game game, String pMethod, String pParams, String pPhotos) throws InterruptedException {
		System.out.println("s3eVKSendRequest(" + pMethod + ", " + pParams + ", " + pPhotos + "):");
		game.s3eVKSendRequest(pMethod, pParams, pPhotos);
		// This waits for exactly one callback more than are already held.
		game.await(game.got.size() + 1);
	}

	@Test
	public void run() throws Exception {
		Game game = start();
		System.out.println("s3eVKInitSDK, no saved token:");
		// No token is saved yet, so this adds no callback; that is why the sign-in below is
		// awaited at one.
		game.s3eVKInitSDK(5000000);
		System.out.println("s3eVKAutorize, VK's sign-in page signs in as example-token:");
		signIn(game, android.app.Activity.RESULT_OK, "example-token");
		game.await(1);
		request(game, "users.get", "user_ids=1", "");
		request(game, "apps.getFriendsList", "extended=1,count=10,offset=0,type=invite", "");
		request(game, "apps.sendRequest", "user_id=2,type=invite,key=level5", "Come and play");
		request(game, "groups.get", "user_id=1", "");
		request(game, "groups.join", "group_id=3", "");
		System.out.println("apps.Share with title=My game,link=https://example.com/game, send pressed:");
		share(game, "title=My game,link=https://example.com/game", "Play with me").getDialog()
				.findViewById(com.vk.sdk.R.id.sendButton).performClick();
		// The count reaches seven here: one from sign-in, five from the requests and one from the
		// share.
		game.await(7);
		System.out.println("s3eVKInitSDK, token saved:");
		game.s3eVKInitSDK(5000000);
		// Re-initialising with the saved token replays it as the eighth callback.
		game.await(8);
		System.out.println("s3eVKLogout, then s3eVKInitSDK:");
		game.s3eVKLogout();
		game.s3eVKInitSDK(5000000);
		// Logout clears the token, so the second init adds nothing and await returns at once with
		// eight.
		System.out.println("done: " + game.await(8).size() + " callbacks");
	}
}
