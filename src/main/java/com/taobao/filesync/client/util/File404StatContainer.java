package com.taobao.filesync.client.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class File404StatContainer {
    /**
     * The default of 100 is always replaced in the constructor by the configured
     * file404ReportMinTimes.
     */
    private int minTimes = 100;

    public File404StatContainer(){
        minTimes = GlobalContext.getInstance().getGlobalConfiguration().getFile404ReportMinTimes();
    }

    private ConcurrentHashMap<String, AtomicInteger> pathTimesMap = new ConcurrentHashMap<String, AtomicInteger>();

    public void add404Path(String path) {
        AtomicInteger times = pathTimesMap.get(path);
        // The first sighting of a path stores a counter of 1; later sightings increment that same
        // counter in place.
        if (times == null) {
            times = pathTimesMap.putIfAbsent(path, new AtomicInteger(1));
        }
        if (times != null) {
            times.incrementAndGet();
        }
    }

    public Map<String, Integer> getReportMap() {
        Map<String, Integer> map = new HashMap<String, Integer>(pathTimesMap.size());
        for (String path : pathTimesMap.keySet()) {
            int value = pathTimesMap.get(path).intValue();
            // The comparison is strictly greater. With minTimes 1, a path seen once is left out
            // and a path seen twice is reported with 2.
            if (value > minTimes) {
                map.put(path, value);
            }
        }
        return map;
    }

    /**
     * Only the keys are used. Passing the map from getReportMap removes those paths entirely,
     * discarding any increments made since, so they count again from zero.
     */
    public void cleanMap(Map<String, Integer> paths) {
        Set<Map.Entry<String, Integer>> set = paths.entrySet();
        for (Map.Entry<String, Integer> entry : set) {
            pathTimesMap.remove(entry.getKey());
        }
    }

}
