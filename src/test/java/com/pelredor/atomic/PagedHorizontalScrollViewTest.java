/*
 * Checks that the pager turns a page number into a scroll offset and an offset back into the
 * nearest page.
 */
package com.pelredor.atomic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PagedHorizontalScrollViewTest {

	@Test
	public void pagesAndScrollsConvertBothWays() {
		PagedHorizontalScrollView pager = new PagedHorizontalScrollView(RuntimeEnvironment.getApplication());
		pager.setChildSize(480, 700, 0, 0, 0);

		// With only the first size set, each page is 480 wide. An offset rounds to the nearest
		// page: 239 gives page 0, 240 gives page 1, and 700 (about 1.46 pages) gives page 1.
		assertEquals(960, pager.getScrollForPage(2));
		assertEquals(0, pager.getPageForScroll(0));
		assertEquals(0, pager.getPageForScroll(239));
		assertEquals(1, pager.getPageForScroll(240));
		assertEquals(1, pager.getPageForScroll(700));
		assertEquals(2, pager.getPageForScroll(pager.getScrollForPage(2)));

		// With these sizes, page 2 lands at 840, or 420 per page. 619 is about 1.47 pages, so it
		// rounds to page 1.
		pager.setChildSize(400, 700, 20, 0, 40);
		assertEquals(840, pager.getScrollForPage(2));
		assertEquals(2, pager.getPageForScroll(840));
		assertEquals(1, pager.getPageForScroll(839 - 220));
	}
}
