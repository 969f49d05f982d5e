/*
 * Turns a window of sensor samples into a fixed-length vector of summary statistics and labels it
 * with a decision tree loaded from JSON. setModel parses the JSON into private tree nodes and
 * replaces the current tree only when the whole parse succeeds. classify runs computeFeatures and
 * then walks the tree, whose split nodes pick entries of the feature vector by position, so the
 * order of the feature blocks must stay in step with the models fed in. Until a model has been
 * set, classify returns "0".
 */
package edu.welmevik.al.model;

import android.util.Log;

import edu.welmevik.al.sensors.SensorData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityModel
{
    private static final String TAG = "ActivityModel";

    // DateFormat for creation timestamp
    private static final DateFormat dateFormatter
        = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private ALDecisionTree model = new ALDecisionTree();

    // Set the model from a serialized JSON string
    public boolean setModel(String jsonModel) {
        // Returns false when the JSON cannot be parsed, and the previously loaded tree stays in
        // place.
        return model.buildModel(jsonModel);
    }

    // Classify the given SensorData list according to the model
    public String classify(ArrayList<SensorData> sensorData)
    {
        // The features are built fresh on each call, so the tree sees the positions in the order
        // computeFeatures appends them.
        ArrayList<Double> featureValues = computeFeatures(sensorData);
        return model.classify(featureValues);
    }

    // Extracts basic statistical features from SensorData
    public static ArrayList<Double> computeFeatures(ArrayList<SensorData> sensorData)
    {
        // # of data points
        int numData = sensorData.size();

        // convert SensorData vector to vectors of sensor values (one for each sensor)
        ArrayList<ArrayList<Double>> data = new ArrayList<ArrayList<Double>>(numData);
        for(SensorData sd : sensorData) {
            data.add(sd.asArrayList());
        }

        // sort each sensor vector and create a full vector of
        // medians for all sensor values (to be used later).
        ArrayList<ArrayList<Double>> sortedData = new ArrayList<ArrayList<Double>>(16);
        ArrayList<Double> medians = new ArrayList<Double>(16);
        // With 5 samples the index is 2, the middle value. With 4 it is 2, and the branch below
        // averages sorted[2] with sorted[1].
        int medianIndex = numData / 2;
        for(int i=0; i<16; ++i){
            ArrayList<Double> values = new ArrayList<Double>(numData);
            for(int j=0; j<numData; ++j){
                values.add(data.get(j).get(i));
            }
            Collections.sort(values);
            sortedData.add(values);
            
            double median = values.get(medianIndex);
            if(numData % 2 == 0){
                median = (median + values.get(medianIndex-1)) / 2;
            }
            medians.add(median);
        }

        ArrayList<Double> features = new ArrayList<Double>(16 * 34);

        // **** extract features for each sensor separately ****
        
        // max (FEATURES 1 - 16)
        for(int i=0; i<16; ++i){
            // Each column is sorted ascending, so the last entry is the maximum and the first is
            // the minimum.
            features.add( sortedData.get(i).get(numData-1) );
        }

        // min (FEATURES 17 - 32)
        for(int i=0; i<16; ++i){
            features.add( sortedData.get(i).get(0) );
        }

        // sum (FEATURES 33 - 48)
        for(int i=0; i<16; ++i){
            double sum = 0;
            for(double d : sortedData.get(i)){
                sum += d;
            }
            features.add(sum);
        }

        // mean (FEATURES 49 - 64)
        int offset = 32;
        for(int i=0; i<16; ++i){
            features.add( features.get(offset+i) / numData );
        }

        // meanAbsoluteDev (FEATURES 65 - 80)
        offset = 48;
        for(int i=0; i<16; ++i){
            double meanAbsDev = 0;
            double mean = features.get(offset+i);
            for(double d : sortedData.get(i)){
                meanAbsDev += Math.abs((d - mean));
            }
            features.add( meanAbsDev / numData );
        }

        // medianAbsoluteDev (FEATURES 81 - 96)
        for(int i=0; i<16; ++i){
            double medianAbsDev = 0;
            double median = medians.get(i);
            for(double d : sortedData.get(i)){
                medianAbsDev += Math.abs((d - median));
            }
            // Deviations are taken from the median, but the sum is still divided by numData.
            features.add( medianAbsDev / numData );
        }

        // sd (FEATURES 97 - 112)
        offset = 48;
        for(int i=0; i<16; ++i){
            double stdDev = 0;
            double mean = features.get(offset+i);
            for(double d : sortedData.get(i)){
                stdDev += Math.pow((d - mean), 2);
            }
            // Population standard deviation: it divides by numData, not numData-1.
            features.add( Math.sqrt(stdDev / numData) );
        }

        // coeffVariation (FEATURES 113 - 128)
        offset = 48;
        // Index 96+i is the standard-deviation block just filled.
        int offset2 = 96;
        for(int i=0; i<16; ++i){
            double coefVar = 0;
            double mean = features.get(offset+i);
            double stdDev = features.get(offset2+i);
            // A zero mean leaves the coefficient at 0 instead of dividing by zero.
            if(mean != 0){
                coefVar = stdDev / mean;
            }
            features.add( coefVar );
        }

        // numMedianCrossings (FEATURES 129 - 144)
        for(int i=0; i<16; ++i){
            double median = medians.get(i);
            double medianCrossings = 0;
            // start below or above?
            boolean below = false;
            // The flag is set true when the first sample lies above the median. A crossing is
            // counted each time a later sample lies strictly on the other side, and the flag then
            // flips. Samples equal to the median never count. This scan uses the unsorted data, so
            // it follows time order.
            if(data.get(0).get(i) > median) below = true;
            for(int j=1; j<numData; ++j){
                double value = data.get(j).get(i);
                if(below && value < median || !below && value > median){
                    ++medianCrossings;
                    if(below) below = false;
                    else below = true;
                }
            }
            features.add( medianCrossings );
        }

        // quantile_25 (FEATURES 145 - 160)
        for(int i=0; i<16; ++i){
            features.add( getPercentile(sortedData.get(i), 25) );
        }

        // energy_25 (FEATURES 161 - 176)
        offset = 144;
        for(int i=0; i<16; ++i){
            double percentile = features.get(offset+i);
            double sum = 0;
            for(double d : sortedData.get(i)){
                // The column is sorted, so the first value at or above the 25th percentile ends
                // the sum. Only the squares of values strictly below it are added.
                if(d >= percentile) break;
                sum += Math.pow(d, 2);
            }
            features.add( sum );
        }

        // median (FEATURES 177 - 192)
        features.addAll(medians);

        // energy_50 (FEATURES 193 - 208)
        for(int i=0; i<16; ++i){
            double percentile = medians.get(i);
            double sum = 0;
            for(double d :  sortedData.get(i)){
                // Same early stop, against the median.
                if(d >= percentile) break;
                sum += Math.pow(d, 2);
            }
            features.add( sum );
        }

        // quantile_75 (FEATURES 209 - 224)
        for(int i=0; i<16; ++i){
            features.add( getPercentile(sortedData.get(i), 75) );
        }

        // energy_75 (FEATURES 225 - 240)
        offset = 208;
        for(int i=0; i<16; ++i){
            double percentile = features.get(offset+i);
            double sum = 0;
            for(double d : sortedData.get(i)){
                if(d >= percentile) break;
                sum += Math.pow(d, 2);
            }
            features.add( sum );
        }

        // iqr (FEATURES 241 - 256)
        offset = 144;
        // Index 208+i is the 75th percentile and 144+i the 25th, so this appends q75 minus q25.
        offset2 = 208;
        for(int i=0; i<16; ++i){
            double percentile = features.get(offset+i);
            features.add( features.get(offset2+i) - percentile );
        }

        // freqDist (FEATURES 257 - 416)
        offset = 0;
        offset2 = 16;
        // get max and min values for each sensor
        ArrayList<ArrayList<Double>> allBinCounts = new ArrayList<ArrayList<Double>>(16);
        for(int i=0; i<16; ++i){
            ArrayList<Double> binLimits = new ArrayList<Double>(10);
            double maximum = features.get(offset+i);
            double minimum = features.get(offset2+i);
            ArrayList<Double> binCounts = new ArrayList<Double>(10);
            // create 10 bins equally spaced from min to max of values
            for(int j=1; j<=10; ++j){
                // The limits are min plus j tenths of the range. For min 0 and max 10 they are 1,
                // 2, ..., 10.
                binLimits.add( (j * (maximum - minimum)/10) + minimum );
            }
            // get count of values for each bin
            int j = 0;
            for(double limit : binLimits){
                int count = 0;
                ArrayList<Double> sdata = sortedData.get(i);
                for(; j<sdata.size() && sdata.get(j) <= limit; ++j) {
                    ++count;
                }
                binCounts.add( Double.valueOf(count) );
            }
            allBinCounts.add(binCounts);
        }
        // add bin counts to features (by bin number:bin1-s1,bin1-s2,...,bin2-s1,bin2-s2,...)
        for(int j=0; j<10; ++j){
            // Output is bin-major. Bin b of sensor i lands at index 256 + b*16 + i.
            for(int i=0; i<16; ++i){
                features.add( allBinCounts.get(i).get(j) );
            }
        }

        // skewness (FEATURES 417 - 432)
        offset = 48;
        for(int i=0; i<16; ++i){
            double mean = features.get(offset+i);
            double sumCube = 0;
            double sumSquare = 0;
            for(double d : sortedData.get(i)){
                double deviation = d - mean;
                sumCube += Math.pow(deviation, 3);
                sumSquare += Math.pow(deviation, 2);
            }
            sumCube = sumCube / numData;
            // The squared-deviation mean raised to 1.5 is the standard deviation cubed, so the
            // result is the third central moment over sd^3. Zero variance yields 0.
            sumSquare = Math.pow((sumSquare / numData), 1.5);
            double skewness = 0;
            if(sumSquare != 0){
                skewness = sumCube / sumSquare;
            }
            features.add( skewness );
        }

        // kurtosis (FEATURES 433 - 448)
        offset = 48;
        for(int i=0; i<16; ++i){
            double mean = features.get(offset+i);
            double sumFourth = 0;
            double sumSquare = 0;
            for(double d : sortedData.get(i)){
                double deviation = d - mean;
                sumFourth += Math.pow(deviation, 4);
                sumSquare += Math.pow(deviation, 2);
            }
            sumFourth = sumFourth / numData;
            sumSquare = Math.pow((sumSquare / numData), 2);
            double kurtosis = 0;
            if(sumSquare != 0){
                // Fourth moment over the variance squared, minus 3, so a normal distribution
                // scores about 0.
                kurtosis = (sumFourth / sumSquare) - 3;
            }
            features.add( kurtosis );
        }

        // energy (FEATURES 449 - 464)
        for(int i=0; i<16; ++i){
            double sum = 0;
            for(double d : sortedData.get(i)){
                sum += Math.pow(d, 2);
            }
            features.add( sum );
        }

        // spectralEntropy (FEATURES 465 - 480)
        for(int i=0; i<16; ++i){
            double sum = 0;
            for(double d : sortedData.get(i)){
                // skip zero values (log of zero)
                if(d != 0){
                    // log10 of d squared summed over non-zero values. A zero would give negative
                    // infinity, so zeros are skipped.
                    sum += Math.log10( Math.pow(d, 2) );
                }
            }
            features.add( sum );
        }

        // pseudo arima (FEATURES 481 - 496): mean energy
        offset = 448;
        // Index 448+i is the energy block just filled.
        for(int i=0; i<16; ++i){
            double sum = features.get(offset+i);
            features.add( sum / numData );
        }

        // pseudo auto-correlation (FEATURES 497 - 512)
        offset = 0;
        offset2 = 16;
        for(int i=0; i<16; ++i){
            double maximum = features.get(offset+i);
            double minimum = features.get(offset2+i);
            // Indices 0+i and 16+i are the max and min blocks, so this appends the range.
            features.add( maximum - minimum );
        }

        // numBasicPeaks and meanPeakGap (FEATURES 513-528 (gap), 529-544 (peaks))
        // take the average distance between peaks
        ArrayList<Double> peaks = new ArrayList<Double>(16);
        for(int i=0; i<16; ++i){
            double sum = 0.0;
            int numPeaks = 0;
            int lastPeak = -1;
            // A peak is an interior sample, in time order, strictly greater than both neighbours.
            // The first and last samples can never be peaks.
            for(int j = 1; j < numData-1; j++) {
                double value = data.get(j).get(i);
                if(value > data.get(j-1).get(i) && value > data.get(j+1).get(i)) {
                    if(numPeaks > 0){
                        sum += (j - lastPeak);
                    }
                    lastPeak = j;
                    numPeaks++;
                }
            }
            double meanPeakGap = 0.0;
            if(numPeaks > 1) {
                // Peaks at positions 2, 5 and 9 give gaps 3 and 4, so sum 7 over 2 gaps is 3.5.
                // With fewer than two peaks the gap is 0.
                meanPeakGap = (sum / (numPeaks-1));
            }
            features.add(meanPeakGap);
            peaks.add( (double)(numPeaks) );
        }
        // gaps are added in above loop, need to add peaks too
        features.addAll(peaks);

        return features;
    }

    // linearly interpolated percentile of an already sorted list
    public static double getPercentile(ArrayList<Double> sortedValues, double percent)
    {
        double N = sortedValues.size();
        // Worked example with 4 values at 25%: rank = 1 - 0.5 = 0.5, so it interpolates halfway
        // between sorted[0] and sorted[1]. At 75%, rank 2.5 gives sorted[2] +
        // 0.5*(sorted[3]-sorted[2]). With 1 value the rank clamps to 0.
        double rank = (percent * N / 100.0) - 0.5;
        double result = 0;
        if(rank < 0) rank = 0;
        else if(rank > (N - 1.0)) rank = N - 1.0;
        
        if(Math.floor(rank) == rank) {
            result = sortedValues.get((int)rank);
        }
        else {
            double value1 = sortedValues.get((int)Math.floor(rank));
            double value2 = sortedValues.get((int)Math.ceil(rank));
            // N*percent/100 minus (floor(rank)+0.5) equals rank - floor(rank), the fractional part
            // of the rank, used as the interpolation weight.
            result = value1 + (((N*percent/100.0) - (Math.floor(rank)+1*0.5)) * (value2 - value1));
        }
        return result;
    }

    /**
     * Returns the tree header line, plus one line per node when a tree is loaded.
     */
    public String prettyPrint()
    {
        return model.prettyPrint();
    }

    public boolean isEmpty()
    {
        // True until a parse has succeeded and set the root.
        return model.isEmpty();
    }


    private class ALDecisionTree
    {
        ALDecisionTreeNode rootNode = null;
        Date creationTime = null;

        ALDecisionTree() {}

        /**
         * Expects {"tree":{"creationTime":"yyyy-MM-dd HH:mm:ss","rootNode":{"node":{...}}}}. Each
         * child is wrapped in its own "node" object the same way.
         */
        public boolean buildModel(String jsonModel) {
            boolean success = true;
            
            // temporary variables to store with success parse trees.
            // set tree variables afterwards only on success
            Date newTime = null;
            ALDecisionTreeNode newNode = null;

            try {
                // parse string as JSON object
                JSONObject tree = new JSONObject(jsonModel).getJSONObject("tree");
            
                // parse creation time
                String creationString = tree.getString("creationTime");
                newTime = dateFormatter.parse(creationString);

                // parse tree into nodes starting with root node
                newNode = parseNode(tree.getJSONObject("rootNode"));
            }
            // any problems with the above parsing should result in the tree not being changed,
            // so catching everything should work.
            catch(Exception e) {
                // Any exception leaves success false, so both fields keep their earlier values
                // together.
                Log.w(TAG, e.toString(), e);
                success = false;
            }

            // only change member variables on success
            if(success) {
                creationTime = newTime;
                rootNode = newNode;
            }
            
            return success;
        }

        ALDecisionTreeNode parseNode(JSONObject json) throws JSONException
        {
            ALDecisionTreeNode node = new ALDecisionTreeNode();
            // Each level reads through the "node" key, and children are parsed by recursing on the
            // wrapper objects.
            JSONObject jsonNode = json.getJSONObject("node");
            String type = jsonNode.getString("nodeType");
            if(type.equals("leaf")) {
                node.nodeType = ALDecisionTreeNodeType.ALLeafNode;
                node.classValue = jsonNode.getString("class");
            }
            else {
                if(type.equals("splitContinuous")) {
                    node.nodeType = ALDecisionTreeNodeType.ALSplitContinuousNode;
                    node.threshold = jsonNode.getDouble("threshold");
                }
                else {
                    node.nodeType = ALDecisionTreeNodeType.ALSplitDiscreteNode;
                }
            
                node.feature = jsonNode.getInt("feature");
                JSONArray children = jsonNode.getJSONArray("children");
                node.children = new ArrayList<ALDecisionTreeNode>(children.length());
                // Children are kept in array order. The continuous split relies on index 0 for the
                // at-or-below branch and index 1 for the above branch.
                for(int i=0; i<children.length(); ++i) {
                    node.children.add( parseNode(children.getJSONObject(i)) );
                }
            }
            
            return node;
        }

        // Walk tree using given feature values starting at root
        // node until a leaf node is reached, then return
        // the class value of that node.
        String classify(ArrayList<Double> featureValues) {
            ALDecisionTreeNode node = rootNode;
            while(node != null && node.nodeType != ALDecisionTreeNodeType.ALLeafNode) {
                if(node.nodeType == ALDecisionTreeNodeType.ALSplitContinuousNode) {
                    // The feature number is a 0-based index into the vector from computeFeatures,
                    // and the comparison is inclusive.
                    if(featureValues.get(node.feature) <= node.threshold) {
                        node = node.children.get(0);
                    }
                    else {
                        node = node.children.get(1);
                    }
                }
                else if(node.nodeType == ALDecisionTreeNodeType.ALSplitDiscreteNode) {
                    // The discrete branch uses the feature value truncated to int as the child
                    // index. A value of 2.7 picks child 2.
                    node = node.children.get( featureValues.get(node.feature).intValue() );
                }
            }

            // A missing root yields the literal class "0".
            return (node == null ? "0" : node.classValue);
        }

        String prettyPrint() {
            StringBuilder sb = new StringBuilder();
            Formatter f = new Formatter(sb);
            String creationString = ((creationTime != null)
                                     ? dateFormatter.format(creationTime)
                                     : "unknown");
            f.format("Tree (created on: %s)\n", creationString);
            if(rootNode != null) {
                // Each node is printed by its toString, one per line, indented four spaces per
                // depth.
                prettyPrintNode(rootNode, f, "");
            }
            return sb.toString();
        }

        void prettyPrintNode(ALDecisionTreeNode node, Formatter f, String tab)
        {
            f.format("%s%s\n", tab, node);
            if(node.children != null) {
                for(ALDecisionTreeNode n: node.children) {
                    prettyPrintNode(n, f, tab+"    ");
                }
            }
        }

        public boolean isEmpty() {
            return rootNode == null;
        }
    }

    private class ALDecisionTreeNode
    {
        /**
         * The defaults describe a leaf with no class. parseNode overwrites the fields that apply
         * to the parsed type.
         */
        ALDecisionTreeNodeType nodeType = ALDecisionTreeNodeType.ALLeafNode;
        int feature = 0;
        double threshold = 0.0;
        ArrayList<ALDecisionTreeNode> children = null;
        String classValue = null;
        
        ALDecisionTreeNode() {}
        
        public String toString() {
            // The enum's toString gives the JSON spelling, so lines read like "splitContinuous :
            // feature-12 <= 0.5".
            String result = nodeType.toString() + " : ";
            switch(nodeType) {
            case ALLeafNode:
                result += "class = " + classValue;
                break;
            case ALSplitContinuousNode:
                result += "feature-" + feature + " <= " + threshold;
                break;
            case ALSplitDiscreteNode:
                result += "feature-" + feature;
                break;
            }
            return result;
        }
    }

    private enum ALDecisionTreeNodeType
    {
        ALLeafNode("leaf"),
        ALSplitDiscreteNode("splitDiscrete"),
        ALSplitContinuousNode("splitContinuous");

        /**
         * Holds the nodeType spelling used in the JSON. It is only printed, since parseNode
         * compares literal strings itself.
         */
        private String value;

        private ALDecisionTreeNodeType(String text)
        {
            this.value = text;
        }

        public String toString()
        {
            return value;
        }
    }
}
