/*
 * Checks the status page, which shows whether each loop's server is running and whether each
 * device is online, and the device page, whose links go to DeviceModPage to set a permanent or
 * temporary open flag before redirecting back to the list.
 */
package belvoZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 15 and 16: device status and the open/close links. */
class DevicePagesTest extends PageHarness {
	String sid;

	@BeforeEach
	void devices() throws Exception {
		sid = staff();
		// Loop A was updated 60 seconds ago and Loop B 180 seconds ago, so the status page must
		// count the first as running and the second as stopped.
		sql("INSERT INTO loop (id, name, lastupdate) VALUES (1, 'Loop A', DATEADD(-60 SECOND TO CURRENT_TIMESTAMP))");
		sql("INSERT INTO loop (id, name, lastupdate) VALUES (2, 'Loop B', DATEADD(-180 SECOND TO CURRENT_TIMESTAMP))");
		sql("INSERT INTO device (id, name, loop_id, online_flag) VALUES (1, 'North Gate', 1, 1)");
		sql("INSERT INTO device (id, name, loop_id, online_flag, perm_open) VALUES (2, 'South Gate', 2, 0, 1)");
	}

	@Test
	void statusShowsServerRunningAndOnline() throws Exception {
		// Whitespace is removed before matching, which also joins the words of each name.
		String page = get(new StatusPage(), "status", "sid", sid).body.replaceAll("\\s+", "");
		assertTrue(page.contains("<td>NorthGate</td><td>LoopA</td><td>Running</td><td><spanclass=\"sgreen\">&bull;<span>On</span>"), page);
		assertTrue(page.contains("<td>SouthGate</td><td>LoopB</td><td>Stopped</td><td><spanclass=\"sred\">&bull;<span>Off</span>"));
	}

	@Test
	void deviceLinksSetPermAndTempOpen() throws Exception {
		Page list = get(new DevicePage(), "device", "sid", sid);
		// The permanent link offers the opposite of the stored perm_open: Open with permopen=1 for
		// device 1, Close with permopen=0 for device 2.
		assertTrue(list.body.contains("<a href=\"devicemod?sid=" + sid + "&amp;id=1&amp;permopen=1\" class=\"open\">Open</a>"));
		assertTrue(list.body.contains("<a href=\"devicemod?sid=" + sid + "&amp;id=2&amp;permopen=0\" class=\"close\">Close</a>"));
		assertTrue(list.body.contains("<a href=\"devicemod?sid=" + sid + "&amp;id=1&amp;open=1\" class=\"open\">Open</a>"));

		Page perm = get(new DeviceModPage(), "devicemod", "sid", sid, "id", "1", "permopen", "1");
		assertEquals(302, perm.status);
		assertEquals("http://localhost:8080/ease/device?sid=" + sid, perm.headers.get("Location"));
		// Besides the flag, the change records the request's address and the session's user name.
		assertEquals("1 0 127.0.0.1 staff", value("SELECT perm_open || ' ' || open_flag || ' ' || remote_ip || ' ' || remote_user FROM device WHERE id = 1"));

		Page temp = get(new DeviceModPage(), "devicemod", "sid", sid, "id", "2", "open", "1");
		assertEquals(302, temp.status);
		get(new DeviceModPage(), "devicemod", "sid", sid, "id", "2", "permopen", "0");
		// Device 2 ends with perm_open cleared by the second link and open_flag set by the
		// temporary open.
		assertEquals("0 1 127.0.0.1 staff", value("SELECT perm_open || ' ' || open_flag || ' ' || remote_ip || ' ' || remote_user FROM device WHERE id = 2"));
	}
}
