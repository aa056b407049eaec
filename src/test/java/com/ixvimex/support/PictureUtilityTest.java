package com.ixvimex.support;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Icon rotation as the map's friend and bearing icons use it: rotate, then crop back to the original height. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureUtilityTest {

    @Test
    public void rotatedIconIsCroppedBackToItsSize() {
        Bitmap square = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        Bitmap rotated = PictureUtility.rotateBitmap(square, 45f);
        Bitmap cropped = PictureUtility.getCroppedToSquareBitmap(rotated, 80);
        assertEquals(80, cropped.getWidth());
        assertEquals(80, cropped.getHeight());

    }
}
