/*
 * Pins small lookup rules: how EnvUtil picks an app environment, the integer codes of PublishType
 * and FileType, and how RelationContainer keeps track of reported paths.
 */
package com.taobao.filesync.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.taobao.filesync.client.relation.RelationContainer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class SmallRulesTest {

    @Test
    public void testAppEnv() {
        assertEquals(Env.DAILY, EnvUtil.getAppEnv(Env.DAILY, PublishType.RELEASE));
        assertEquals(Env.PRODUCT, EnvUtil.getAppEnv(Env.PRODUCT, PublishType.RELEASE));
        // Among these cases, only a PRE_PUB publish on PRODUCT changes the environment; the others
        // keep the env they were given.
        assertEquals(Env.PRE_PUB, EnvUtil.getAppEnv(Env.PRODUCT, PublishType.PRE_PUB));
    }

    @Test
    public void testValueOfAndItsRefusal() {
        // valueOf(int) looks an enum up by its code, unlike Enum.valueOf(String); an unknown code
        // throws IllegalArgumentException.
        assertEquals(PublishType.RELEASE, PublishType.valueOf(2));
        assertEquals(PublishType.PRE_PUB, PublishType.valueOf(1));
        assertEquals(FileType.ASSET, FileType.valueOf(1));
        assertEquals(FileType.PAGE, FileType.valueOf(2));
        assertEquals(FileType.NODE, FileType.valueOf(3));
        try {
            PublishType.valueOf(3);
            fail("publish type 3");
        } catch (IllegalArgumentException expected) {
        }
        try {
            FileType.valueOf(4);
            fail("file type 4");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void testRelationContainer() {
        RelationContainer container = new RelationContainer();
        container.addPathList(Arrays.asList("/a", "/b"));
        container.setPathReported(Collections.singletonList("/a"));
        // Adding a reported path again neither duplicates it nor marks it as unreported.
        container.addPath("/a");
        assertEquals(Collections.singletonList("/b"), container.getNotReportPathList());
        // Two paths in total, so the container kept no duplicate.
        assertEquals(2, container.getPathList().size());
    }
}
