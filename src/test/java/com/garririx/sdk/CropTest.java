/*
 * Runs the portrait crop from the engine's call to the saved file. JniInvoke with CropPortrait
 * starts a gallery pick, and the pick's result starts CropActivity. The crop's result is then
 * handed back to the game activity, which answers the engine through NativeInvokeEnd. The test
 * plays both the gallery and the user, since Robolectric does not pass activity results along by
 * itself.
 */
package com.garririx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.garririx.sdk.crop.CropActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** JOB CropPortrait: gallery pick -> CropActivity -> saved file, answered through NativeInvokeEnd. */
public class CropTest extends AppTest {
    /**
     * Gives each test a fresh folder for the output file, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Asks for a crop to path and returns the pick it started. */
    private Intent crop(String path) {
        MQHelper.JniInvoke("CropPortrait", "{'source':0,'path':'" + path + "','shape':1,'width':200,'height':200,'quality':100}");
        // Taking the pick with its request code lets receiveResult route the result back to the
        // matching request.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The CropPortrait answer the engine gets 500 ms later. */
    private static JSONObject answer() throws Exception {
        // The answer is posted 500 ms later, so the looper clock is moved on before reading it.
        idleFor(500);
        String end = engine("NativeInvokeEnd");
        assertTrue(end, end.startsWith("CropPortrait,"));
        // The answer is the invoke name, a comma, then a JSON object with result and message.
        return new JSONObject(end.substring("CropPortrait,".length()));
    }

    @Test
    public void aPickedPictureIsCroppedAndSaved() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 900 by 600 source, larger than the 200 by 200 target and a different shape.
        ImageIO.write(new BufferedImage(900, 600, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Opening the picked URI through the content resolver now yields these PNG bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        String path = new File(tmp.getRoot(), "face.png").getPath();
        shadowOf(activity).receiveResult(crop(path), Activity.RESULT_OK, new Intent().setData(uri));

        Intent cropIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
        ArrayList<View> confirm = new ArrayList<View>();
        // The confirm button is found by its label text, 确定.
        crop.getWindow().getDecorView().findViewsWithText(confirm, "确定", View.FIND_VIEWS_WITH_TEXT);
        confirm.get(0).performClick();
        assertTrue(waitFor(crop::isFinishing));
        // Hands the crop's result code and data to the game activity as if returned from the crop
        // request.
        shadowOf(activity).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        JSONObject answer = answer();
        assertEquals("success", answer.getString("result"));
        // On success the message is the output path.
        assertEquals(path, answer.getString("message"));
        BufferedImage saved = ImageIO.read(new File(path));
        assertEquals(200, saved.getWidth());
        assertEquals(200, saved.getHeight());
    }

    @Test
    public void aCancelledPickAnswersError() throws Exception {
        // A cancelled pick with no data still sends an answer.
        shadowOf(activity).receiveResult(crop(tmp.getRoot() + "/face.png"), Activity.RESULT_CANCELED, null);
        assertEquals("error", answer().getString("result"));
    }
}
