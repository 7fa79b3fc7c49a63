/*
 * Unit tests for game-service progress. One test checks that a LeaderboardPack's stats survive a
 * round trip through its text. One checks when a ThresholdTracker flags a change and a reach. One
 * checks how GameServiceManager.mergeStates combines two saved-game byte arrays, position by
 * position.
 */
package by.fenrobex.rubies.e.gameservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest {

	private static LeaderboardPack pack() {
		LeaderboardPack pack = new LeaderboardPack();
		pack.packId = "lp_easy";
		// In the tracker test, a tracker built with 10 as its second argument is reached by
		// update(10). Here the round trip updates the first tracker to 12 and the second to 7, so
		// one loaded tracker is reached and the other is not.
		pack.thresholds = new ThresholdTracker[] {new ThresholdTracker(1, 10, true, false), new ThresholdTracker(2, 100, false, false)};
		return pack;
	}

	@Test
	public void packStatsComeBackFromTheirText() {
		LeaderboardPack saved = pack();
		saved.solved = 42;
		saved.dirty = true;
		saved.thresholds[0].update(12);
		saved.thresholds[1].update(7);
		// Clearing this flag by hand makes the round trip keep a false changed flag as well as a
		// true one.
		saved.thresholds[1].changed = false;

		LeaderboardPack loaded = pack();
		// Loading into a fresh pack with the same trackers, then comparing texts, shows that load
		// followed by toString gives back the same text.
		loaded.load(saved.toString());
		assertEquals(saved.toString(), loaded.toString());
		assertEquals(42, loaded.solved);
		assertTrue(loaded.dirty);
		assertTrue(loaded.thresholds[0].reached && loaded.thresholds[0].changed);
		assertEquals(12, loaded.thresholds[0].lastValue);
		assertFalse(loaded.thresholds[1].reached || loaded.thresholds[1].changed);
		assertEquals(7, loaded.thresholds[1].lastValue);
	}

	@Test
	public void trackerMarksAChangeBelowItsThresholdAndOnceWhenReached() {
		ThresholdTracker tracker = new ThresholdTracker(1, 10, false, false);
		// Traced: 0 flags nothing, 4 flags a change without a reach, 10 flags both, and 11 flags
		// nothing, so the reach is reported only once.
		tracker.update(0);
		assertFalse(tracker.changed);
		tracker.update(4);
		assertTrue(tracker.changed && !tracker.reached);
		tracker.changed = false;
		tracker.update(10);
		assertTrue(tracker.changed && tracker.reached);
		tracker.changed = false;
		tracker.update(11);
		assertFalse(tracker.changed);
	}

	@Test
	public void savedGamesMergeByTheBetterStatusOfEachLevel() {
		// Each position takes the larger status: '1' vs '3' gives 3, '2' vs '0' gives 2, and the
		// third byte exists only in the second array, so "321".
		assertArrayEquals("321".getBytes(), GameServiceManager.mergeStates("12".getBytes(), "301".getBytes()));
		// The 'x' has no counterpart in "0" and comes out as '0', so a non-digit status is not
		// carried over.
		assertArrayEquals("50".getBytes(), GameServiceManager.mergeStates("5x".getBytes(), "0".getBytes()));
		assertArrayEquals("7".getBytes(), GameServiceManager.mergeStates(null, "7".getBytes()));
		assertArrayEquals("6".getBytes(), GameServiceManager.mergeStates("6".getBytes(), null));
	}
}
