/*
 * Exercises app utility classes under Robolectric with a plain Application, so the app's own
 * application class is never created. The tests cover the JSON deserializer and UTF-8 JSON posts
 * to the in-process Friend Finder server. They also cover ConfigProperties loading,
 * CustomContactMapping's copy of the friend map, and LightedGreenRoom's counted wake lock.
 */
package com.pelbeza.app.android.ff.util;

import static org.junit.Assert.*;

import android.app.Application;

import com.pelbeza.ff.api.model.ContactMapping;
import com.pelbeza.ff.api.model.User;

import com.pelbeza.ff.server.FriendFinderServer;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilTest {

	@Test
	public void deserializerMapsJsonToPlainValues() {
		// The JSON holds a string, an array of a number, a boolean and null, and a nested object.
		// The asserts show that arrays come back as Object[] and objects as Map, with numbers read
		// through Number since their exact type is not pinned.
		Map<?, ?> map = (Map<?, ?>) GeneralObjectDeserializer.fromJson("{\"a\":\"x\",\"b\":[1,true,null],\"c\":{\"d\":2}}");
		assertEquals("x", map.get("a"));
		Object[] b = (Object[]) map.get("b");
		assertEquals(1, ((Number) b[0]).intValue());
		assertEquals(Boolean.TRUE, b[1]);
		assertNull(b[2]);
		assertEquals(2, ((Number) ((Map<?, ?>) map.get("c")).get("d")).intValue());
	}

	@Test
	public void jsonPostsCarryTextBeyondLatin1() throws Exception {
		// start hands back the server already running in this JVM if another test started it, so
		// the token below is added to shared state.
		FriendFinderServer server = FriendFinderServer.start();
		// The token is registered for the number that the body names as sourceMsisdn. The
		// authToken header then passes the server's check instead of answering 401.
		server.tokens.put("60171009901", "utf-token");
		ArrayList<NameValuePair> header = new ArrayList<NameValuePair>();
		header.add(new BasicNameValuePair("authToken", "utf-token"));
		// The comments hold a CJK character and an accented letter. They only come back intact if
		// the body is sent and read as UTF-8 rather than Latin-1.
		String answer = HttpRestUtil.getSharedInstance().sendJSONPostHttpWithHeader("https://friendfinder.example:18080/ffapp/api/report/error",
				"{\"serviceId\":1,\"channelId\":7,\"sourceMsisdn\":\"60171009901\",\"comments\":\"李 é\"}", header, null);
		assertTrue(answer, answer.contains("resultCode"));
		// The last element of the list is the newest stored report.
		assertEquals("李 é", server.errorReports.get(server.errorReports.size() - 1).getComments());
	}

	@Test
	public void configPropertiesReportsMissingFileAndKey() throws Exception {
		try {
			// A missing file must throw a RuntimeException whose message names the file.
			ConfigProperties.getInstance("no-such-file.properties");
			fail();
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().contains("no-such-file.properties"));
		}
		File file = File.createTempFile("ffconfig", ".properties");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		writer.write("a.key=value\n");
		writer.close();
		ConfigProperties.getInstance(file.getPath());
		assertEquals("value", ConfigProperties.getProperty("a.key"));
		// A key absent from the loaded file reads as null rather than throwing.
		assertNull(ConfigProperties.getProperty("b.key"));
		// getProperty is static, so the loaded file is shared state. Reloading the classpath's
		// ffapi.properties leaves later tests with those settings instead of the temporary file.
		ConfigProperties.getInstance(new File(getClass().getResource("/ffapi.properties").toURI()).getPath());
	}

	@Test
	public void customContactMappingCopiesTheFriendMap() {
		ContactMapping cm = new ContactMapping();
		cm.setSourceMsisdn("60123456789");
		// With no friend map set, the copy keeps null rather than an empty map.
		assertNull(new CustomContactMapping(cm).getFriendMap());
		Map<String, User> friends = new HashMap<String, User>();
		friends.put("60199999999", new User());
		cm.setFriendMap(friends);
		CustomContactMapping copy = new CustomContactMapping(cm);
		// The original map is cleared after copying, yet the copy still holds one entry, which
		// shows the copy owns its own map.
		friends.clear();
		assertEquals(1, copy.getFriendMap().size());
		assertEquals("60123456789", copy.getSourceMsisdn());
	}

	@Test
	public void greenRoomHoldsTheWakeLockWhileVisited() {
		try {
			// s_enter before setup must throw.
			LightedGreenRoom.s_enter();
			fail("entering before setup");
		} catch (RuntimeException expected) {
		}
		LightedGreenRoom.setup(org.robolectric.RuntimeEnvironment.getApplication());
		// The count goes 1, 2 on entering and 1, 0 on leaving. A third leave stays at 0 instead of
		// going negative, and afterwards the latest wake lock is no longer held.
		assertEquals(1, LightedGreenRoom.s_enter());
		assertEquals(2, LightedGreenRoom.s_enter());
		assertEquals(1, LightedGreenRoom.s_leave());
		assertEquals(0, LightedGreenRoom.s_leave());
		assertEquals(0, LightedGreenRoom.s_leave());
		assertFalse(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
