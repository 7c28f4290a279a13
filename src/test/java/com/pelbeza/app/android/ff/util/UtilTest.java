package com.pelbeza.app.android.ff.util;

import static org.junit.Assert.*;

import android.app.Application;

import com.pelbeza.ff.api.model.ContactMapping;
import com.pelbeza.ff.api.model.User;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilTest {

	@Test
	public void deserializerMapsJsonToPlainValues() {
		Map<?, ?> map = (Map<?, ?>) GeneralObjectDeserializer.fromJson("{\"a\":\"x\",\"b\":[1,true,null],\"c\":{\"d\":2}}");
		assertEquals("x", map.get("a"));
		Object[] b = (Object[]) map.get("b");
		assertEquals(1, ((Number) b[0]).intValue());
		assertEquals(Boolean.TRUE, b[1]);
		assertNull(b[2]);
		assertEquals(2, ((Number) ((Map<?, ?>) map.get("c")).get("d")).intValue());
	}

	@Test
	public void configPropertiesReportsMissingFileAndKey() throws Exception {
		try {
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
		assertNull(ConfigProperties.getProperty("b.key"));
		ConfigProperties.getInstance(new File(getClass().getResource("/ffapi.properties").toURI()).getPath());
	}

	@Test
	public void customContactMappingCopiesTheFriendMap() {
		ContactMapping cm = new ContactMapping();
		cm.setSourceMsisdn("60123456789");
		assertNull(new CustomContactMapping(cm).getFriendMap());
		Map<String, User> friends = new HashMap<String, User>();
		friends.put("60199999999", new User());
		cm.setFriendMap(friends);
		CustomContactMapping copy = new CustomContactMapping(cm);
		friends.clear();
		assertEquals(1, copy.getFriendMap().size());
		assertEquals("60123456789", copy.getSourceMsisdn());
	}

	@Test
	public void greenRoomHoldsTheWakeLockWhileVisited() {
		try {
			LightedGreenRoom.s_enter();
			fail("entering before setup");
		} catch (RuntimeException expected) {
		}
		LightedGreenRoom.setup(org.robolectric.RuntimeEnvironment.getApplication());
		assertEquals(1, LightedGreenRoom.s_enter());
		assertEquals(2, LightedGreenRoom.s_enter());
		assertEquals(1, LightedGreenRoom.s_leave());
		assertEquals(0, LightedGreenRoom.s_leave());
		assertEquals(0, LightedGreenRoom.s_leave());
		assertFalse(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
