package com.selbevia.housekg;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host fix: Android's getIdentifier accepts a name written "@drawable/x" (the app looks up status
 * icons so), Robolectric's resource table answers 0 for it. The leading "@" is dropped, as Android does.
 */
@Implements(Resources.class)
public class AtNameResources extends ShadowResources {
    @RealObject
    private Resources real;

    @Implementation
    protected int getIdentifier(String name, String defType, String defPackage) {
        if (name != null && name.startsWith("@")) name = name.substring(1);
        return reflector(ResourcesDirect.class, real).getIdentifier(name, defType, defPackage);
    }

    @ForType(Resources.class)
    interface ResourcesDirect {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);
    }
}
