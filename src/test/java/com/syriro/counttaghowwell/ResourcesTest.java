/*
 * Checks, through reflection on R, that each resource named in any of its nested classes resolves
 * in the packed resources, since getIdentifier answers 0 for a name it cannot find. It also checks
 * that the manifest's label, icon and theme are the app_name string, the icon drawable and the
 * SyriRoLight style.
 */
package com.syriro.counttaghowwell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.pm.ApplicationInfo;
import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void everyResourceThatRNamesIsPackedAndTheManifestUsesThem() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        String pkg = "com.syriro.counttaghowwell";
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                // The message names the type and the field, such as string/app_name, so a failure
                // shows which resource is missing.
                assertNotEquals(
                        type.getSimpleName() + "/" + field.getName(),
                        0,
                        resources.getIdentifier(
                                field.getName(), type.getSimpleName(), pkg));
            }
        }
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        assertEquals(resources.getIdentifier("app_name", "string", pkg), info.labelRes);
        assertEquals(resources.getIdentifier("icon", "drawable", pkg), info.icon);
        assertEquals(resources.getIdentifier("SyriRoLight", "style", pkg), info.theme);
    }
}
