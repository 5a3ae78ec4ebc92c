/*
 * Runs Robolectric checks on a Live2DModelController loaded from model 8 in the configured model
 * folder. One test checks that a playing motion is replaced only by a higher-priority motion from
 * a group that exists. The other checks that hit tests on the head area count its edges as inside
 * and move with the model matrix.
 */
package com.ralmevio.live2d;

import static com.dallalin.ralmevio.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.dallalin.ralmevio.config.AppConfig;
import com.dallalin.ralmevio.util.StreamOpener;
import com.dallalin.ralmevio.util.ViewportHelper;

import jp.live2d.framework.L2DModelMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Builds a fresh controller for each test, reading model files through a StreamOpener on the
     * Robolectric application.
     */
    private static Live2DModelController model() throws Exception {
        startMain(new Intent());
        StreamOpener opener = new StreamOpener(RuntimeEnvironment.getApplication());
        Live2DModelController model = new Live2DModelController(opener, null, new BackgroundRenderer(opener), new ViewportHelper());
        model.loadModel(AppConfig.getModelDir() + "8/8.json");
        return model;
    }

    @Test
    public void aMotionGivesWayOnlyToAHigherPriority() throws Exception {
        Live2DModelController model = model();
        model.startMotion("start", 2);
        // An equal priority of 2 does not displace "start".
        model.startMotion("tap_head", 2);
        assertEquals("start", model.getMotionName());
        // A higher priority does not help when the group is unknown.
        model.startMotion("no_such_group", 3);
        assertEquals("start", model.getMotionName());
        model.startMotion("shake", 3);
        assertEquals("shake", model.getMotionName());
        // The three-argument form with 5 and 9 still leaves "shake" playing.
        model.startMotion("new_msg", 5, 9);
        assertEquals("shake", model.getMotionName());
    }

    @Test
    public void theHitAreasEdgeCountsAndFollowsTheModelMatrix() throws Exception {
        Live2DModelController model = model();
        L2DModelMatrix m = model.getModelMatrix();
        // The head is canvas x 300..700, y 100..499.
        float left = m.transformX(300);
        // Canvas y 300 lies inside the head's 100..499 rows.
        float y = m.transformY(300);
        assertTrue(model.isHit("head", left, y));
        assertFalse(model.isHit("head", left - 0.001f, y));
        // The corner (700, 100) is a hit, so the right and top edges count as inside.
        assertTrue(model.isHit("head", m.transformX(700), m.transformY(100)));
        assertFalse(model.isHit("head", 0, m.transformY(99) + 0.001f));
        // An area name the model lacks never hits.
        assertFalse(model.isHit("tail", 0, y));
        // Moving the centre to 1 shifts every transformed x by one view unit, so the old left edge
        // now misses and left + 1 hits.
        m.centerX(1);
        assertFalse(model.isHit("head", left, y));
        assertTrue(model.isHit("head", left + 1, y));
    }
}
