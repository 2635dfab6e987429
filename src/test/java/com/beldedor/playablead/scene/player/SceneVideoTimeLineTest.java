/*
 * Checks how SceneVideoTimeLine numbers playback windows for three scenes where only the middle
 * one loops. As asserted, a plain scene takes a single window and the looping scene spans windows
 * 1 through 10000000, each mapping back to scene 1.
 */
package com.beldedor.playablead.scene.player;

import static org.junit.Assert.assertEquals;

import com.beldedor.playablead.scene.models.SceneModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SceneVideoTimeLineTest {

    @Test
    public void mapsWindowsToScenesAndScenesToTheirFirstWindow() {
        List<SceneModel> scenes = new ArrayList<>();
        for (boolean loop : new boolean[] {false, true, false}) {
            SceneModel scene = new SceneModel();
            scene.loop = loop;
            scenes.add(scene);
        }
        SceneVideoTimeLine timeLine = new SceneVideoTimeLine(scenes);

        assertEquals(0, timeLine.firstWindowOf(0));
        assertEquals(1, timeLine.firstWindowOf(1));
        // 1 plus the looping scene's span of 10000000 windows puts the third scene at 10000001.
        assertEquals(10000001, timeLine.firstWindowOf(2));
        assertEquals(0, timeLine.sceneIndexOfWindow(0));
        assertEquals(1, timeLine.sceneIndexOfWindow(1));
        assertEquals(1, timeLine.sceneIndexOfWindow(5000000));
        assertEquals(1, timeLine.sceneIndexOfWindow(10000000));
        assertEquals(2, timeLine.sceneIndexOfWindow(10000001));
    }
}
