package edu.welmevik.al.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the server stand-in: trains a decision tree on the means of the 16 sensor values of the
 * labelled windows. Each node splits on the mean and threshold that best separate the labels (the
 * lowest weighted Gini impurity), until a node holds one label. A split on the mean of value v
 * tests the app's feature 48 + v, the mean block of its computed features.
 */
class DecisionTreeTrainer {

    private static final int MEAN_FEATURE_OFFSET = 48;

    /** The root node in the JSON form the app parses, or null when no window is labelled. */
    static JSONObject train(List<AppServer.Window> windows) throws JSONException {
        List<AppServer.Window> labelled = new ArrayList<>();
        for (AppServer.Window window : windows) {
            if (window.reportedActivity != null) {
                labelled.add(window);
            }
        }
        return labelled.isEmpty() ? null : node(labelled);
    }

    private static JSONObject node(List<AppServer.Window> windows) throws JSONException {
        Map<String, Integer> counts = countLabels(windows);
        int bestValue = -1;
        double bestThreshold = 0;
        double bestImpurity = Double.MAX_VALUE;
        for (int v = 0; counts.size() > 1 && v < AppServer.SENSOR_VALUE_NAMES.length; v++) {
            for (AppServer.Window candidate : windows) {
                double threshold = candidate.means[v];
                List<List<AppServer.Window>> sides = split(windows, v, threshold);
                if (sides.get(1).isEmpty()) {
                    continue;
                }
                double impurity = gini(sides.get(0)) * sides.get(0).size() + gini(sides.get(1)) * sides.get(1).size();
                if (impurity < bestImpurity) {
                    bestImpurity = impurity;
                    bestValue = v;
                    bestThreshold = threshold;
                }
            }
        }
        JSONObject node = new JSONObject();
        if (bestValue < 0) {
            // One label, or windows that no mean tells apart: a leaf with the most frequent label.
            String label = null;
            for (Map.Entry<String, Integer> count : counts.entrySet()) {
                if (label == null || count.getValue() > counts.get(label)) {
                    label = count.getKey();
                }
            }
            node.put("nodeType", "leaf").put("class", label);
        } else {
            // Halfway to the next larger mean, so windows near either side fall where they belong.
            double next = Double.MAX_VALUE;
            for (AppServer.Window window : windows) {
                if (window.means[bestValue] > bestThreshold) {
                    next = Math.min(next, window.means[bestValue]);
                }
            }
            List<List<AppServer.Window>> sides = split(windows, bestValue, bestThreshold);
            node.put("nodeType", "splitContinuous")
                    .put("feature", MEAN_FEATURE_OFFSET + bestValue)
                    .put("threshold", (bestThreshold + next) / 2)
                    .put("children", new JSONArray().put(node(sides.get(0))).put(node(sides.get(1))));
        }
        return new JSONObject().put("node", node);
    }

    /* Child 0 takes the windows whose mean is at or below the threshold, as the app's tree does. */
    private static List<List<AppServer.Window>> split(List<AppServer.Window> windows, int v, double threshold) {
        List<List<AppServer.Window>> sides = new ArrayList<>();
        sides.add(new ArrayList<AppServer.Window>());
        sides.add(new ArrayList<AppServer.Window>());
        for (AppServer.Window window : windows) {
            sides.get(window.means[v] <= threshold ? 0 : 1).add(window);
        }
        return sides;
    }

    private static Map<String, Integer> countLabels(List<AppServer.Window> windows) {
        Map<String, Integer> counts = new HashMap<>();
        for (AppServer.Window window : windows) {
            counts.merge(window.reportedActivity, 1, Integer::sum);
        }
        return counts;
    }

    private static double gini(List<AppServer.Window> windows) {
        double impurity = 1;
        for (int count : countLabels(windows).values()) {
            double share = (double) count / windows.size();
            impurity -= share * share;
        }
        return impurity;
    }
}
