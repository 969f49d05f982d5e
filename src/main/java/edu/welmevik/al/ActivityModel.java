package edu.welmevik.al;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class models the behaviors learned by the ALquisitions
 * AL service. Currently the only implemented model is a decision
 * tree model.
 *
 */
public class ActivityModel {
    
    private static final String TAG = "ActivityModel";

    /**
     * Pattern for model creation times, used both to parse the JSON "creationTime" field and to
     * print it back. One instance is shared by every model.
     */
    private static final DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
    
    // ************************************************************************
    // *** BEGIN ALDecisionTree** *********************************************
    // ************************************************************************

    /**
     * This class implements an ALquisitions decision tree model. 
     * It includes methods to initialize a model based on JSON input 
     * and classify feature vectors using the current model.
     *
     */
    private class ALDecisionTree {

        /**
         * Null until a model has been built. classify() and isEmpty() test for that.
         */
        ALDecisionTreeNode rootNode;
        Date creationTime;

        /**
         * The constructor initializes an empty, uninitialized model.
         * @see buildModel
         */
        ALDecisionTree() {
            rootNode = null;
            creationTime = null;
        }

        /**
         * This method attempts to build a decision tree model from a JSON
         * string. If successful, this decision tree will use the new model
         * for classification. If unsuccessful, the old model will remain
         * in use and this method will return false.
         * @param modelString JSON string representing the decision tree model.
         * @return true if model was successfully built, false otherwise.
         */
        public boolean buildModel(String modelString) {
            // The new tree is parsed into locals and swapped in only once every step has
            // succeeded. A bad string therefore never leaves a half-built model in place.
            boolean result = true;
            Date newCreationTime = null;
            ALDecisionTreeNode newRootNode = null;

            try {
                JSONObject jsonModel = new JSONObject(modelString);

                JSONObject tree = jsonModel.getJSONObject("tree");
                String tmpTimeString = tree.getString("creationTime");
                newCreationTime = dateFormatter.parse(tmpTimeString);
                newRootNode = parseNode(tree.getJSONObject("rootNode"));

            } catch (Exception ex) {
                // Any failure lands here: malformed JSON, a missing key, a creation time not in
                // the expected pattern, or a bad node anywhere in the tree.
                Log.w(TAG, ex.toString(), ex);
                result = false;
            }

            // Time and root are replaced together, so the printed creation time matches the tree
            // in use.
            if (result) {
                creationTime = newCreationTime;
                rootNode = newRootNode;
            }

            return result;
        }

        /**
         * Recursively build a portion of the decision tree. For each node, set the
         * attributes for that node and then build, recursively, each of the child nodes.
         * @param jsonModelNode JSONObject containing all the information for the
         *        current node of the tree plus all the child subtree nodes. 
         * @return a new ALDecisionTreeNode representing the root of this subtree
         * @throws JSONException if the JSONObject is not a valid AL decision tree.
         */
        ALDecisionTreeNode parseNode(JSONObject jsonModelNode) throws JSONException {

            ALDecisionTreeNode result = new ALDecisionTreeNode();
            // Each node's attributes sit under a nested "node" key. For split nodes the "children"
            // array holds more such wrappers.
            JSONObject jsonNode = jsonModelNode.getJSONObject("node");

            String nodeTypeString = jsonNode.getString("nodeType");

            // Compared against the enum's JSON names, not its constant names.
            if (nodeTypeString.equals(ALDecisionTreeNodeType.ALLeafNode.toString())) {
                result.nodeType = ALDecisionTreeNodeType.ALLeafNode;
                result.classValue = jsonNode.getString("class");
            } else {
                if (nodeTypeString.equals(ALDecisionTreeNodeType.ALSplitContinuousNode.toString())) {
                    result.nodeType = ALDecisionTreeNodeType.ALSplitContinuousNode;
                    result.threshold = jsonNode.getDouble("threshold");
                } else {
                    // Any type string other than "leaf" and "splitContinuous" is built as a
                    // discrete split, so it must still carry "feature" and "children".
                    result.nodeType = ALDecisionTreeNodeType.ALSplitDiscreteNode;
                }

                result.feature = jsonNode.getInt("feature");
                JSONArray children = jsonNode.getJSONArray("children");

                // Child order is meaningful. For a continuous split, index 0 is taken when the
                // feature is at or below the threshold and index 1 otherwise. For a discrete split
                // the feature value itself is the index.
                result.children = new ArrayList<ALDecisionTreeNode>(children.length());
                for (int i = 0; i < children.length(); i++) {
                    result.children.add(parseNode(children.getJSONObject(i)));
                }
            }
            return result;
        }
        
        /**
         * This method takes an input feature vector and uses the current
         * decision tree to classify it. 
         * Returns "0" if the model has not been built.
         * 
         * @param featureVector   The feature vector to be classified.
         * @return  the name of the class into which the feature vector
         *          was classified.
         */
        String classify(ArrayList<Double> featureVector) {

            // With no model built the loop is skipped and "0" is returned.
            ALDecisionTreeNode tmpNode = rootNode;

            while ( (tmpNode != null) && (tmpNode.nodeType != ALDecisionTreeNodeType.ALLeafNode)) {
              if ( tmpNode.nodeType == ALDecisionTreeNodeType.ALSplitContinuousNode) {
                // A value equal to the threshold goes to child 0. The feature index must be below
                // the vector size, which is 544 for vectors from computeFeatures.
                if (featureVector.get(tmpNode.feature) <= tmpNode.threshold) {
                    tmpNode = tmpNode.children.get(0);
                } else {
                    tmpNode = tmpNode.children.get(1);
                }
              } else if (tmpNode.nodeType == ALDecisionTreeNodeType.ALSplitDiscreteNode) {
                // The feature value is truncated toward zero, so 2.7 selects child 2. A value
                // outside the children range throws IndexOutOfBoundsException.
                tmpNode = tmpNode.children.get(featureVector.get(tmpNode.feature).intValue());
              }
            }

            return tmpNode == null ? "0" : tmpNode.classValue;
        }

        /**
         * This method generates and returns a human-readable string
         * representation of the decision tree model. 
         * @return a String representing the current decision tree model
         */
        String prettyPrint() {
            StringBuilder sb = new StringBuilder();
            // The Formatter writes into sb, so sb holds the finished text.
            Formatter f = new Formatter(sb);

            String creationTimeString = creationTime != null ? dateFormatter.format(creationTime) : "unknown";
            f.format("Tree (created on: %s)\n", creationTimeString);
            
            if (rootNode != null) {
                prettyPrintNode(rootNode, f, "");
            }

            return sb.toString();
        }
        
        /**
         * Recursively print the sub-tree rooted at a node.
         */
        void prettyPrintNode(ALDecisionTreeNode rootNode, Formatter f, String indent) {

            // Each level adds four spaces. A continuous split prints as "splitContinuous :
            // feature-3 <= 0.5", with its two children indented below it.
            f.format("%s%s\n", indent, rootNode);

            if (rootNode.children != null) {
                for (ALDecisionTreeNode child : rootNode.children) {
                    prettyPrintNode(child, f, indent + "    ");
                }
            }
        }
        
        /**
         * This method returns true if this particular decision tree model
         * has not been initialized with actual nodes.  This method can be
         * checked to decide to fetch a new model.
         * @return true if no model has been loaded, false otherwise
         */
        public boolean isEmpty() {
            return rootNode == null;
        }
    }

    /**
     * This enum encodes the different types of nodes that can exist
     * in an ALquisitions Decision tree.
     *
     */
    private enum ALDecisionTreeNodeType {
        /**
         * These strings must match the "nodeType" values in the model JSON, since parseNode
         * compares against toString().
         */
        ALLeafNode("leaf"),
        ALSplitDiscreteNode("splitDiscrete"),
        ALSplitContinuousNode("splitContinuous");

        private String value;

        private ALDecisionTreeNodeType(String value) {
            this.value = value;
        }

        public String toString() {
            return value;
        }
    }

    /**
     * This class encodes a node of an ALquisitions decision tree. It contains
     * no behaviors, but serves as a simple container for the information about 
     * a specific node.
     *
     */
    private class ALDecisionTreeNode {

        ALDecisionTreeNodeType nodeType;
        int feature;
        double threshold;
        ArrayList<ALDecisionTreeNode> children;
        String classValue;

        /**
         * The defaults describe a leaf with no class. parseNode overwrites the fields it reads.
         */
        ALDecisionTreeNode() {
            nodeType = ALDecisionTreeNodeType.ALLeafNode;
            feature = 0;
            threshold = 0;
            children = null;
            classValue = null;
        }

        public String toString() {

            String result = nodeType.toString() + " : ";

            switch (nodeType) {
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

    // ************************************************************************
    // *** END ALDecisionTree** ***********************************************
    // ************************************************************************

    private ALDecisionTree model;

    

    /**
     * The constructor simply creates an empty ALDecisionTree model.
     * @see ALDecisionTree and setModel(...)
     */
    public ActivityModel() {
        model = new ALDecisionTree();
    }

    /**
     * Sets the current model based on a JSON string
     * 
     * @param jsonModel A JSON string that describes the current
     *  decision tree model.
     * @return true if model successfully set, false otherwise
     */
    public boolean setModel(String jsonModel) {
        return model.buildModel(jsonModel);
    }

    /**
     * This method takes an input list of SensorData representing
     * an unclassified window of sensor data, extracts a feature vector 
     * from the data, and uses the current decision tree to classify
     * the resulting feature vector. The feature vector is a set of 
     * statistical summaries and signal-processing based descriptions of
     * the data. The ALDecisionTree does the actual
     * classification work and returns the resulting classification.
     * 
     * @param sensorData  A list containing a single window of
     *                    unclassified sensor data.
     * @return  a classification of the sensor data.
     * @see ALDecisionTree for more information on classification.
     */
    public String classify(ArrayList<SensorData> sensorData) {

        ArrayList<Double> featureVector = computeFeatures(sensorData);
        // Feature indices stored in the tree refer to positions in the vector built by
        // computeFeatures. Its layout must therefore stay in step with trained models.
        return model.classify(featureVector);
    }

    /**
     * This method takes a window of sensor data and extracts a feature
     * vector from the data. Our feature vector consists of a set of 
     * statistical summaries and signal-processing based descriptions of
     * the underlying sensor data. The actual feature vector is composed 
     * of 544 doubles per window.
     * 
     * @param sensorData  a list of SensorData representing the raw 
     *                    sensor data recorded over a window.
     * @return   an ArrayList of 544 doubles containing a feature vector for the sample.
     */
    public static ArrayList<Double> computeFeatures(ArrayList<SensorData> sensorData) {

        // Each reading must supply at least 16 values, and only the first 16 are used. sensorData
        // must be non-empty, or the first get() on a sorted list throws IndexOutOfBoundsException.
        int dSense = 16;
        int numReadings = sensorData.size();

        ArrayList<ArrayList<Double>> data = new ArrayList<ArrayList<Double>>(numReadings);
        // convert sensorData list into a 2d array "data"
        for (SensorData sReading : sensorData) {
           ArrayList<Double> currSample = sReading.asArrayList();
           data.add(currSample);
        }

        // construct sorted version of data in which all of the values
        // for each feature are sorted in increasing order
        ArrayList<ArrayList<Double>> sortedData = new ArrayList<ArrayList<Double>>(dSense);        
        ArrayList<Double> medValues = new ArrayList<Double>(dSense);
        // For an odd count the median is the middle element. For an even count it is the mean of
        // the two middle ones: with 4 readings rightIndex is 2, so indices 1 and 2 are averaged.
        int rightIndex = numReadings / 2;
        double median = 0.0;
        for (int i = 0; i < dSense; i++) {
            ArrayList<Double> currSensor = new ArrayList<Double>(numReadings);
            for (int j = 0; j < numReadings; j++) {
                currSensor.add(data.get(j).get(i));
            }
            Collections.sort(currSensor);
            sortedData.add(currSensor); // sorted data   
            median = currSensor.get(rightIndex);                        
            if (numReadings % 2 == 0) {  
                 median = (median + currSensor.get(rightIndex - 1)) / 2;  
            }  
           medValues.add(median);
        }
        
        // we now have (case 1) a DxN array where each sensor's values are
        // sorted from smallest to largest value and (case 2) an array of
        // medians for each sensor.
        
        // setup the feature vector
        ArrayList<Double> stats = new ArrayList<Double>(544);
        // The vector is 34 blocks of 16, one value per sensor in each block, and 34 * 16 = 544.
        // Later blocks read earlier ones by fixed offsets, so blocks cannot be reordered or
        // resized independently.
        int startIndex = 0;
        // Feature 19: dSense max values, increase index location by dSense
        for (int i = 0; i < dSense; i++) {
          // sortedData is sorted per sensor, so last entry of each list is
          // max of that feature/sensor
          stats.add(sortedData.get(i).get(numReadings - 1));
        }
        startIndex += dSense;
        
        // Feature 20: dSense min values, increase index location by dSense
        for (int i = 0; i < dSense; i++) {
          // sortedData is sorted per sensor, so first entry of each list is
          // min of that feature/sensor
          stats.add(sortedData.get(i).get(0));
        }
        startIndex += dSense;
        
        // Feature 21: sums by sensor, starting at 2*dSense
        for (int i = 0; i < dSense; i++) {
          double sum = 0;
          ArrayList<Double> currSensor =  sortedData.get(i);
          for (Double value : currSensor) {
             sum += value;
          }
          stats.add(sum);
        }
        
        // Feature 22: mean for each sensor, computed from the sums
        for (int i = 0; i < dSense; i++) {
          // Sums occupy 32..47, so the mean of sensor i is stats[32 + i] / numReadings. The means
          // land at 48..63.
          stats.add((stats.get(i + startIndex)) / numReadings);
        }
        startIndex += dSense;  // means start at 3*dSense
        
        // Feature 23: mean absolute deviation for each sensor
        for (int i = 0; i < dSense; i++) {
          double sum = 0;
          double avg = stats.get(i + startIndex);
          ArrayList<Double> currSensor =  sortedData.get(i);
          for (Double value : currSensor) {
            sum += Math.abs(value - avg);
          }
          stats.add(sum / numReadings);
        }
        
        // Feature 24: median absolute deviation for each sensor
        for (int i = 0; i < dSense; i++) {
          double sum = 0;
          // Averages the absolute distances from the median, dividing by numReadings.
          double med = medValues.get(i);
          ArrayList<Double> currSensor =  sortedData.get(i);
          for (Double value : currSensor) {
            sum += Math.abs(value - med);
          }
          stats.add(sum / numReadings);
        }
        // Feature 25: standard deviation for each sensor, starting at 6*dSense
        for (int i = 0; i < dSense; i++) {
          double sum = 0;
          double avg = stats.get(i + startIndex);
          ArrayList<Double> currSensor =  sortedData.get(i);
          for (Double value : currSensor) {
            sum += Math.pow((value - avg), 2);
          }
          // Population standard deviation: divides by numReadings, not numReadings - 1.
          stats.add(Math.sqrt(sum / numReadings));
        }

        // Feature 26: coefficient of variation for each sensor
        // (standard deviation divided by mean, 0 when the mean is 0)
        for (int i = 0; i < dSense; i++) {
          double avg = stats.get(startIndex + i);
          // Standard deviations sit three blocks after the means, at 48 + 48 + i = 96 + i.
          double stdDev = stats.get(startIndex + (3 * dSense) + i);
          stats.add(avg != 0 ? stdDev / avg : 0.0);
        }
        
        // Feature 27: number of median crossings for each sensor, in the
        // original (unsorted) order of readings
        for (int i = 0; i < dSense; i++) {
          double currMedian = medValues.get(i);
          double crossings = 0.0;
          // A first value equal to the median counts as below. Only a strict move to the other
          // side counts and flips the side, so readings equal to the median never count. With
          // median 5, the readings 4, 6, 5, 3 give two crossings.
          boolean above = data.get(0).get(i) > currMedian;   // get the starting value, compare it to median 
          for (int j = 1; j < numReadings; j++) {
             double value = data.get(j).get(i);
             if ((above && value < currMedian) || (!above && value > currMedian)) {
               crossings++;
               above = !above;
             }
          }
          stats.add(crossings);
        }
        
        // Feature 28: 25th percentile for each sensor, starting at 9*dSense
        for (int i = 0; i < dSense; i++) {          
          stats.add(getPercentile(sortedData.get(i), 25));
        }

        // Feature 29: sum of squares of the values below the 25th percentile
        startIndex = 9 * dSense;  // 25th percentiles start here
        for (int i = 0; i < dSense; i++) {          
          double percentile = stats.get(startIndex + i);
          double sum = 0;
          ArrayList<Double> currSensor =  sortedData.get(i);
          // sortedData is ascending, so the loop stops at the first value not below the
          // percentile. Only values strictly below it are squared and summed.
          for (Double value : currSensor) {
            if (value >= percentile) {
              break;
            } else {
              sum += Math.pow(value, 2);
            }
          }
          stats.add(sum);
        }        
        
        // Feature 30: median for each sensor
        stats.addAll(medValues);

        // Feature 31: sum of squares of the values below the median
        for (int i = 0; i < dSense; i++) {          
          double percentile = medValues.get(i);
          double sum = 0;
          ArrayList<Double> currSensor =  sortedData.get(i);
          // Same early stop as above, measured against the median.
          for (Double value : currSensor) {
            if (value >= percentile) {
              break;
            } else {
              sum += Math.pow(value, 2);
            }
          }
          stats.add(sum);
        }
        
        // Feature 32: 75th percentile for each sensor, starting at 13*dSense
        for (int i = 0; i < dSense; i++) {
          stats.add(getPercentile(sortedData.get(i), 75));
        }

        // Feature 33: sum of squares of the values below the 75th percentile
        startIndex = 13 * dSense;  // 75th percentiles start here
        for (int i = 0; i < dSense; i++) {          
          double percentile = stats.get(startIndex + i);
          double sum = 0;
          ArrayList<Double> currSensor =  sortedData.get(i);
          // Same early stop, measured against the 75th percentile.
          for (Double value : currSensor) {
            if (value >= percentile) {
              break;
            } else {
              sum += Math.pow(value, 2);
            }
          }
          stats.add(sum);
        }          

        // Feature 34: 75th - 25th percentile  summary for each sensor
        // this tells us the spread of the central numbers
        startIndex = 9 * dSense;  // back to the 25th percentiles
        for (int i = 0; i < dSense; i++) {          
          double percentile25 = stats.get(startIndex + i);
          // The 75th percentiles are four blocks after the 25th, at 144 + 64 = 208.
          double percentile75 = stats.get(startIndex + (4 * dSense) +  i);
          stats.add(percentile75 - percentile25);          
        }                
        // Feature 35: 10 bins histogram summary for each sensor, increase by 10*dSense
        
        // fill up the 16*10 array of counts; the bin splitters of each
        // sensor are computed from its max and min values, beginning
        // at index 0
        startIndex = 0;      
        ArrayList<ArrayList<Double>> binCounts = new ArrayList<ArrayList<Double>>(dSense);    
        for (int i = 0; i < dSense; i++) {  // this makes it sensor major order - use the 0th, first...           
          double maxVal = stats.get(startIndex + (0 * dSense) + i);
          double minVal = stats.get(startIndex + (1 * dSense) + i);
          ArrayList<Double> bins = new ArrayList<Double>(10);     
          ArrayList<Double> countBinHelper = new ArrayList<Double>(10);
          for (int k = 1; k <= 10; k++) {
              // Upper edges sit at min + k/10 of the range. With min 0 and max 10 the edges are 1,
              // 2, ..., 10, and a reading goes to the first bin whose edge it does not exceed, so
              // 2.0 lands in the second bin. When max equals min, every edge equals min and all
              // readings fall in the first bin.
              bins.add(k * (maxVal - minVal) / 10.0 + minVal);
          }
          double count = 0.0;
          int currSortedDataLoc = 0;
          for (Double binSplit : bins) {
            ArrayList<Double> currSensor =  sortedData.get(i);
            // currSortedDataLoc carries over between bins, so each reading is counted in at most
            // one bin.
            while (currSortedDataLoc < currSensor.size() && currSensor.get(currSortedDataLoc) <=  binSplit) {
              count++;
              currSortedDataLoc++;
            }
            countBinHelper.add(count);
            count = 0.0;
          }          
          binCounts.add(countBinHelper);
        }
        
        // add the counts bin major order
        for (int i = 0; i < 10; i++) {
          for (int j = 0; j < dSense; j++) {
            stats.add(binCounts.get(j).get(i));
          }
        }

        
        // Feature 36: skewness for each sensor, increase by dSense
        // for skewness, we need the mean which is at 3*dSense
        startIndex = 3 * dSense;
        for (int i = 0; i < dSense; i++) {
          double avg = stats.get(startIndex + i);
          double sum = 0;
          double sum2 = 0;          
          ArrayList<Double> currSensor = sortedData.get(i);
          for (Double value : currSensor) {
             double temp = value - avg;
             sum += Math.pow(temp, 3);
             sum2 += Math.pow(temp, 2);
          }
          sum = sum / numReadings;
          sum2 = sum2 / numReadings;
          sum2 = Math.pow(sum2, 3.0 / 2.0);
          // A sensor with zero variance gives 0 instead of dividing by zero.
          stats.add(sum2 == 0 ? 0 : sum / sum2);
        }

        // Feature 37: kurtosis for each sensor, increase by dSense
        for (int i = 0; i < dSense; i++) {
          double sum = 0;
          double sum2 = 0;
          double avg = stats.get(startIndex + i);
          ArrayList<Double> currSensor = sortedData.get(i);
          for (Double value : currSensor) {
             double temp = value - avg;
             sum += Math.pow(temp, 4);
             sum2 += Math.pow(temp, 2);
          }
          sum = sum / numReadings;
          sum2 = sum2 / numReadings;
          sum2 = Math.pow(sum2, 2.0);
          // Same zero-variance guard as for skewness.
          stats.add(sum2 == 0 ? 0 : (sum / sum2) - 3);
        }
        
        // Feature 38: sum of squares for each sensor, starting at 28*dSense
        for (int i = 0; i < dSense; i++) {
          ArrayList<Double> currSensor =  sortedData.get(i);
          double sum = 0;
          for (Double value : currSensor) {
            sum += Math.pow(value, 2);
          }
          stats.add(sum);          
        }
        // Feature 39: ELogX2 summary for each sensor
        for (int i = 0; i < dSense; i++) {
          ArrayList<Double> currSensor =  sortedData.get(i);
          double sum = 0;
          for (Double value : currSensor) {
            // Zero readings add 0 instead of log10(0), which would be negative infinity. Because
            // the value is squared first, negative readings are accepted.
            sum += (value != 0) ? Math.log10(Math.pow(value, 2)) : 0.0;
          }
          stats.add(sum);          
        }
        
        // Feature 40: mean of the squared values for each sensor
        startIndex = 28 * dSense;  // sums of squares start here
        for (int i = 0; i < dSense; i++) {
          // Sums of squares are at 448..463, so this is their mean per reading.
          double value = stats.get(startIndex + i);
          stats.add(value / numReadings);          
        }

        // Feature 41: range (max - min) for each sensor
        startIndex = 0;   // back to the max and min values
        for (int i = 0; i < dSense; i++) {
          // The min is at 16 + i and the max at i.
          double tmp1 = stats.get(startIndex + dSense + i);
          double tmp2 = stats.get(startIndex + i);
          stats.add(tmp2 - tmp1);
        }                

        // Feature 42: average distance between peaks for each sensor,
        // computed on the original (unsorted) order of readings
        ArrayList<Double> peaks = new ArrayList<Double>(dSense);
        for (int i = 0; i < dSense; i++) {
           double lastPeak = 0.0;
           double peakDist = 0.0;
           double numPeaks = 0.0;
           // Only interior readings can be peaks, and a peak must be strictly greater than both
           // neighbours, so plateaus are not counted. Distances are in reading positions: peaks at
           // 2, 5 and 9 average (3 + 4) / 2 = 3.5. Zero or one peak gives 0.
           for (int j = 1; j < numReadings - 1; j++) {
              double value = data.get(j).get(i);
              if (value > data.get(j - 1).get(i) && (value > data.get(j + 1).get(i))) {
                numPeaks++;
                if (numPeaks > 1) {
                   peakDist += (j - lastPeak); 
                }
                lastPeak = j;
              }
              
           }
           peakDist = (numPeaks > 1) ? peakDist / (numPeaks - 1.0) : 0.0;
           stats.add(peakDist);
           // Peak counts are held back so the distance block (512..527) comes before the count
           // block (528..543).
           peaks.add(numPeaks);
        }        

        // Feature 43: number of peaks for each sensor, increase by dSense
        stats.addAll(peaks);

        return stats;
    }

    
    /**
     * Interpolated percentile of an ascending, non-empty list. An empty list throws
     * IndexOutOfBoundsException.
     */
    public static double getPercentile(ArrayList<Double> sorted, double percentile) {
       double N = sorted.size();
       // rank is a zero-based position, clamped to the list ends. With 4 values and p = 25, rank =
       // 0.5 and the result is the midpoint of elements 0 and 1. p = 75 gives rank 2.5, the
       // midpoint of elements 2 and 3.
       double rank = ((double)percentile * (N)) / (double)100 - 0.5;
       if (rank < 0.0) { rank = 0.0; } else if (rank > N - 1) {rank = N - 1; }
       double result = 0.0;
       if (Math.floor(rank) == rank) {
          result = sorted.get((int)rank);
       } else {
          double lowerVal = sorted.get((int)Math.floor(rank));
          double upperVal = sorted.get((int)Math.ceil(rank));
          // The weight equals rank minus floor(rank). A clamped rank is always whole and takes the
          // branch above instead.
          result = lowerVal + (((((double)percentile * N) / 100) - (Math.floor(rank) + 0.5)) * (upperVal - lowerVal));         
       }
       return result;
    }
    
    /**
     * This method generates a pretty printed String representation of a 
     * decision tree model for debugging and exploration. 
     * 
     * @return a String representation of the decision tree model.
     */
    public String prettyPrint() {
        return model.prettyPrint();
    }

    /**
     * This method returns true if this particular decision tree model
     * has not been initialized with actual nodes.  This method can be
     * checked to decide to fetch a new model.
     * @return true if no model has been loaded, false otherwise
     */
    public boolean isEmpty() {
        return model.isEmpty();
    }

}
