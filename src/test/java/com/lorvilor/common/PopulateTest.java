/*
 * Checks that Populate.PopulateDate appends its samples to the static Populate.list on every call
 * and returns that same list, so two calls add twice the samples on top of whatever earlier code
 * had added.
 */
package com.lorvilor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopulateTest {

	@Test
	public void eachCallAppendsOneMoreCopyOfTheSamplesToTheSharedList() {
		int before = Populate.list.size();
		int samples = Populate.PopulateDate().size() - before;
		assertTrue(samples > 0);
		assertSame(Populate.list, Populate.PopulateDate());
		assertEquals(before + 2 * samples, Populate.list.size());
	}
}
