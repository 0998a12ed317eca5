package com.syritix.athenaclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class WireFormatTest {
	@Test
	public void OnlyAWholeCommandWithTheMarkerIsValid() {
		byte[] command = CmdBuilder.Construct(7, AthenaService.PING, new byte[] { 1, 2, 3 });
		assertTrue(new CmdParser(command).IsValid);

		byte[] wrongMarker = command.clone();
		// Index 1 lies inside the two-byte marker.
		wrongMarker[1] = 0x5B;
		assertFalse(new CmdParser(wrongMarker).IsValid);
		// A cut header and a cut content are both invalid, as is text with no marker.
		assertFalse(new CmdParser(Arrays.copyOf(command, 9)).IsValid);
		assertFalse(new CmdParser(Arrays.copyOf(command, command.length - 1)).IsValid);
		assertFalse(new CmdParser("WAIT".getBytes()).IsValid);
	}

	@Test
	public void NegativeCommandIdSurvivesTheRoundTrip() {
		// A negative key keeps its sign through build and parse.
		CmdParser parsed = new CmdParser(CmdBuilder.Construct(-5, AthenaService.NOT_LICENSED, new byte[] { 9 }));
		assertTrue(parsed.IsValid);
		assertEquals(-5, parsed.Key);
		assertEquals(AthenaService.NOT_LICENSED, parsed.CommandID);
		assertArrayEquals(new byte[] { 9 }, parsed.Content);
	}
}
