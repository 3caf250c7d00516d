/*
 * Checks the first screen after a fresh launch through StartApp.launch: the pager must open on its
 * last page, and the menu list must show the expected eleven rows in order. The rows are read
 * through the list's adapter rather than from drawn views, so rows scrolled out of sight still
 * count.
 */
package za.org.seldafen.liedboek;

import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void launcherOpensOnTheMenuPage() throws Exception
    {
        MainViewActivity activity = (MainViewActivity) StartApp.launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The current page must be the last one: with 3 pages, getCurrentItem must be 2.
        assertEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());

        ListAdapter menu = ((ListView) activity.findViewById(R.id.lv_opgawe)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++)
            rows.add(((OpgaweItem) menu.getItem(i)).label);
        assertEquals(Arrays.asList("Liedkeuse", "Liedere", "Sanglyste", "Soek", "Soek deur Liedere", "Hulpmiddels",
                "Formuliere", "Belydenisskrifte", "Ander", "Verstellings", "Meer inligting"), rows);
    }
}
