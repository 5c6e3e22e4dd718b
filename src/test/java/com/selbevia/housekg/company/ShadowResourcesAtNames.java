package com.selbevia.housekg.company;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part that Robolectric lacks: Android's Resources.getIdentifier accepts a name with a
 * leading "@" ("@drawable/x"), as the app's adapters pass it; Robolectric answers 0 for it.
 */
@Implements(Resources.class)
public class ShadowResourcesAtNames extends ShadowResources {
    @RealObject
    private Resources realResources;

    @Implementation
    protected int getIdentifier(String name, String defType, String defPackage) {
        if (name != null && name.startsWith("@")) name = name.substring(1);
        return reflector(ResourcesReflector.class, realResources).getIdentifier(name, defType, defPackage);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);
    }
}
