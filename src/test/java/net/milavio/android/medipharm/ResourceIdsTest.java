/*
 * Checks, by reflection over every nested class of R, that each field value the packaged resources
 * resolve names the entry of the same name, and that enough fields resolved for the check to mean
 * something.
 */
package net.milavio.android.medipharm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every resource the package holds has the value that R.java gives it. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
	@Test
	public void packagedResourcesKeepTheirRValues() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field f : type.getFields()) {
				String name;
				try {
					// The field's value is looked up as a resource; a value the package lacks
					// throws, and that field is skipped without being counted.
					name = res.getResourceEntryName(f.getInt(null));
				} catch (Resources.NotFoundException notWrittenYet) {
					continue;
				}
				// The message names the class and field, so a mismatch shows which one moved.
				assertEquals(type.getSimpleName() + "." + f.getName(), f.getName(), name);
				checked++;
			}
		}
		// every id, string and the theme at least
		assertTrue(checked >= 216 + 16 + 1);
	}
}
