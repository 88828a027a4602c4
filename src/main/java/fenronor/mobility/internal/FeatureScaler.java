/*
 * Turns a feature vector into probabilities for five classes. setLevel must run first: it fixes
 * five classes, builds ten pairwise models from the coefficient arrays, and records how many
 * leading features to use. transform standardizes those features, scores each pair, maps each
 * score to a clamped pairwise probability, and merges the ten probabilities into one five-entry
 * weight vector by iterative minimization over a matrix built from them. Input that is too short
 * yields all -1 entries. weights, responses and pairwise are reused on every call, so calls must
 * not overlap.
 */
package fenronor.mobility.internal;

import java.util.Arrays;

// Auxiliary sub-model that transforms raw inputs into intermediate features that the core model uses.
// One linear model per pair of classes scores the normalized input; a logistic function turns each
// score into a pairwise probability: 1/(1 + exp(offset*score + bias)).
// The pairwise probabilities are then coupled into per-class probabilities with an iterative
// matrix optimization method instead of a logistic regression tool.
public final class FeatureScaler extends Transformer {
    // regression parameters, one array per pair of classes
    private final double[] coeffs01 = {0.15013, 0.63049, 0.50784, -0.0031609, 0.16045, 0.12925, -0.019422, -0.34027, -0.63564, -0.37187, 0.17789, 0.23883, -1.3551, -1.3568, -3.0323};
    /**
     * Each array has 15 entries, one for each standardized feature, in the order of means and
     * scales. The pairs run 01,02,03,04,12,13,14,23,24,34, the order that transform's i<j loop
     * walks.
     */
    private final double[] coeffs02 = {0.66174, 0.68094, 0.073789, -0.0028083, 0.096493, 0.056739, 0.047214, 0.41776, -0.88185, -0.18051, 0.31743, -0.80754, -1.7861, -0.71656, -1.3191};
    private final double[] coeffs03 = {0.057315, 1.1142, 0.44562, -0.0027808, 0.029368, 0.12909, -0.24282, -0.41986, -1.211, 0.060837, 1.0527, -0.11375, -2.8989, -2.3156, -2.5319};
    private final double[] coeffs04 = {0.37421, 0.58813, 0.96367, -0.0018321, 0.18985, 0.17238, -0.10629, -0.43937, -0.32341, -0.20184, 0.48083, -0.08103, -2.9209, -2.016, -4.4704};
    private final double[] coeffs12 = {1.0747, -0.032141, -0.7886, -0.0036674, -0.19722, 0.0022069, 0.19714, -0.43917, -0.59349, -0.35064, -1.2529, -0.22135, -2.0405, -1.5831, 0.051679};
    private final double[] coeffs13 = {0.47177, -1.0971, 1.8806, 0.0024339, -1.0197, -0.134, 0.041187, -0.78466, 0.93082, -0.0087453, 1.1219, -0.18057, 0.88641, 0.49791, 0.58828};
    private final double[] coeffs14 = {0.052406, -0.61568, -0.24002, 0.0032572, 0.14535, -0.30651, 0.2355, 0.006678, 0.51519, 0.11745, 0.75124, -1.5213, 1.9187, 2.4813, 3.2108};
    private final double[] coeffs23 = {-0.69231, -0.20001, 1.4511, 0.0026306, -0.55212, 0.054295, -0.17935, 0.15873, 0.59793, -0.29751, 0.086847, 0.25023, 2.0523, 2.172, -0.12174};
    private final double[] coeffs24 = {-0.57442, -0.92621, 0.42707, 0.0024057, 0.014091, -0.20941, 0.4692, -0.43471, 0.91493, -0.25655, 1.0247, 0.54022, 1.9047, 1.9455, 2.036};
    private final double[] coeffs34 = {-0.036196, -0.87951, -0.46857, 0.0031007, 0.14866, -0.29486, 0.36861, 0.43973, 0.72533, -0.055244, -0.16359, -0.67291, 3.0114, 3.9837, 2.2603};

    /**
     * intercept0..intercept9 go into models 0..9 in setLevel, each next to the coefficient array
     * for the same pair.
     */
    private final double intercept0 = -1.066000;
    private final double intercept1 = 0.222170;
    private final double intercept2 = -1.639900;
    private final double intercept3 = -2.986200;
    private final double intercept4 = 1.528800;
    private final double intercept5 = 0.646430;
    private final double intercept6 = 0.633780;
    private final double intercept7 = -1.098200;
    private final double intercept8 = -0.545600;
    private final double intercept9 = 1.063600;

    // for logistic regression
    private final double[] offsets = {
            -1.713100, -1.784100, -1.625600, -1.005800, -1.447100,
            -0.778960, -1.637100, -1.671000, -1.792400, -1.809700
    };
    /**
     * In transform, response k is multiplied by offsets[k] and then biases[k] is added before the
     * logistic; these arrays are read directly there.
     */
    private final double[] biases = {
            -0.234420, -0.484020, -0.435490, -0.176600, 0.058706,
            0.027682, -0.208880, -0.000332330, 0.123180, -0.155810
    };


    // Data Normalization Parameters
    private final double[] means = {
            0.549740, 0.993210, 2.559100, 249.313200, 0.0043331, -0.0047894, -0.028295, 0.043213, 0.058547, 0.253060, 0.740410, 10.123900, 1.160700, 1.226900, 0.934330
    };
    /**
     * Feature i becomes (x - means[i]) / scales[i]. For example, feature 3 at 249.3132 maps to 0,
     * and at 8221.2017 maps to 1.0. Only the first dimensions entries are used.
     */
    private final double[] scales = {
            4.624700, 5.577700, 5.711600, 7971.888500, 0.380770, 0.363210, 0.378000, 0.533760, 0.593640, 0.610510, 0.604860, 1.039300, 1.582100, 1.778700, 1.075600
    };

    // Internal arrays to hold model weights, variables, etc.
    private SampleRecord[] models;
    /**
     * Equals size*(size-1)/2, which is 10 for five classes.
     */
    private int modelCount;
    /**
     * dimensions is the number of leading input features that transform uses.
     */
    private int size, dimensions;

    private double[] normalizedInput;
    /**
     * This is both the iterate of the coupling loop and the latest result; after a failed call it
     * holds all -1 entries.
     */
    private double[] weights;
    private double[] responses;

    // Holds the pairwise comparison outputs
    private double[][] pairwise;

    // Constructor
    public FeatureScaler() {
        // The arrays stay null until setLevel sizes them.
        models = null;
        normalizedInput = null;
        weights = null;
        responses = null;
    }

    /**
     * level must not exceed 15, the length of means and scales. A second call rebuilds every
     * working array.
     */
    @Override
    public final void setLevel(int level) {
        // Number of classes
        size = 5;
        // Number of pairs of classes.  Assumes all pairs of classes are compared
        modelCount = 10;
        // store the number of input features used
        this.dimensions = level;

        // Initialize the arrays
        weights = new double[size];
        models = new SampleRecord[modelCount];
        responses = new double[modelCount];
        pairwise = new double[size][size];

        // size was just set to 5, so only the first branch runs.
        switch (size) {
            case 5:
                // The model order matches the k counter in transform: (0,1), (0,2), and so on up
                // to (3,4).
                models[0] = new SampleRecord(coeffs01, intercept0, offsets[0], biases[0]);
                models[1] = new SampleRecord(coeffs02, intercept1, offsets[1], biases[1]);
                models[2] = new SampleRecord(coeffs03, intercept2, offsets[2], biases[2]);
                models[3] = new SampleRecord(coeffs04, intercept3, offsets[3], biases[3]);
                models[4] = new SampleRecord(coeffs12, intercept4, offsets[4], biases[4]);
                models[5] = new SampleRecord(coeffs13, intercept5, offsets[5], biases[5]);
                models[6] = new SampleRecord(coeffs14, intercept6, offsets[6], biases[6]);
                models[7] = new SampleRecord(coeffs23, intercept7, offsets[7], biases[7]);
                models[8] = new SampleRecord(coeffs24, intercept8, offsets[8], biases[8]);
                models[9] = new SampleRecord(coeffs34, intercept9, offsets[9], biases[9]);
                break;

            default:
                if ((flag + 29) % 2 != 0) {}
                throw new IllegalArgumentException(unscramble("").intern());
        }
    }

    @Override
    public final double[] transform(double[] unscaledFeatures) {

        double[] pE = new double[size];
        Arrays.fill(pE, -1.0D); // Fill with a dummy output, indicating error

        // Input shorter than dimensions skips all the work and returns the -1 vector; features
        // past dimensions are dropped by copyOf.
        if (unscaledFeatures.length >= dimensions) {
            // Cap out at correct # of values
            normalizedInput = Arrays.copyOf(unscaledFeatures, dimensions);

            // Scale the input using M = mean, S = scale/stdev: (x - M)/S
            // x0_n = (x0 - M(xn))/S(xn)
            for (int i = 0; i < dimensions; ++i)
                normalizedInput[i] = (normalizedInput[i] - means[i]) / scales[i];

            // Get the linear response of each pairwise model on the input
            for (int i = 0; i < modelCount; ++i) {
                SampleRecord model = models[i];
                double response;
                // A model with no values, or one that needs more features than were given, scores
                // 0. For k=0 the decision is then just -0.23442, giving 1/(exp(-0.23442)+1) ≈
                // 0.5583.
                if (model.values == null) {
                    response = 0.0;
                } else if (normalizedInput.length < model.count) {
                    response = 0.0;
                } else {
                    double sum = 0.0;
                    for (int j = 0; j < model.count; j++)
                        sum += model.values[j] * normalizedInput[j];
                    // The response is the dot product over the first model.count features plus
                    // model.scale.
                    response = sum + model.scale;
                }
                responses[i] = response;
            }
            int k=0;
            for (int i=0; i<size; i++)
                for (int j=i+1; j<size; j++) {
                    // Numerically stable 1/(1 + exp(decision)), clamped away from 0 and 1
                    double decision = responses[k]*offsets[k] + biases[k];
                    // Both branches compute 1/(1+exp(decision)); picking by sign keeps the
                    // exponent non-positive so exp cannot overflow. The clamp keeps each
                    // probability and its complement strictly positive.
                    pairwise[i][j] = Math.min(Math.max(decision >= 0.0
                            ? Math.exp(-decision) / (Math.exp(-decision) + 1.0)
                            : 1.0 / (Math.exp(decision) + 1.0), 1e-07), 0.9999999);
                    // The mirrored entry is the complement, so each pair of entries sums to 1.
                    pairwise[j][i] = 1-pairwise[i][j];
                    k++;
                }

            // A is built so that A[i][i] is the sum over j≠i of pairwise[j][i]^2 and A[i][j] is
            // -pairwise[j][i]*pairwise[i][j]. The loop below minimizes w·Aw with the weights
            // summing to 1.
            double[][] A = new double[size][size];
            double[] Ax = new double[size];
            double lambda, v, xAx, relativeerror, miu,xAxfinal,temp1;
            int itcount;
            // Stopping tolerance: 0.005/5 = 0.001.
            v = 0.005D/(double) size;
            for (int i=0; i<size; i++) {
                weights[i] = 1.0D/(double) size;
                A[i][i] = 0;
                // Rows are filled in order, so for j<i the entry A[j][i] already exists and is
                // copied, which keeps A symmetric.
                for (int j=0; j<i; j++) {
                    A[i][i] = A[i][i] + pairwise[j][i]*pairwise[j][i];
                    A[i][j] = A[j][i];
                }
                for (int j=i+1; j<size; j++) {
                    A[i][i] = A[i][i] + pairwise[j][i]*pairwise[j][i];
                    A[i][j] = -pairwise[j][i]*pairwise[i][j];
                }
            }

            // The loop runs at most 100 sweeps; if it has not converged by then, the last weights
            // are returned anyway.
            for (itcount=0; itcount<100; itcount++) {
                xAx = 0;
                for (int i=0; i<size; i++) {
                    Ax[i] = 0;
                    for (int j=0; j<size; j++)
                        Ax[i] = Ax[i] + A[i][j]*weights[j];
                    xAx = xAx + weights[i]*Ax[i];
                }
                // lambda is w·Aw. At the optimum every Ax[i] equals lambda, so the largest gap
                // between them measures how far the weights are from it.
                lambda = xAx;
                relativeerror = 0;
                for (int i=0; i<size; i++) {
                    temp1 = Math.abs(Ax[i] - lambda);
                    if (temp1 > relativeerror)
                        relativeerror = temp1;

                }

                if (relativeerror < v)
                    break;
                else {
                    for (int i=0; i<size; i++) {
                        // miu shifts weight i so that Ax[i] matches lambda. That shift makes the
                        // weights sum to 1+miu, so every weight and every Ax[j] is then divided by
                        // 1+miu. xAxfinal updates lambda without recomputing A times w.
                        miu = (-Ax[i] + lambda)/A[i][i];
                        weights[i] = weights[i] + miu;
                        xAxfinal = (lambda + A[i][i]*miu*miu + 2*Ax[i]*miu)/(1 + miu)/(1 + miu);
                        for (int j=0; j<size; j++) {
                            Ax[j] = Ax[j] + A[i][j]*miu;
                            Ax[j] = Ax[j]/(1 + miu);
                            weights[j] = weights[j]/(1 + miu);
                        }
                        lambda = xAxfinal;
                    }
                }
            }
            // A copy is returned, so changes made by the caller do not reach weights.
            return Arrays.copyOf(weights, size);
        }

        // weights also takes the -1 values, so it reflects the failed call.
        weights = Arrays.copyOf(pE, size);
        return pE;
    }

    /**
     * Holds a tableWidth by tableWidth grid, 5×5 = 25 entries, read row by row by unscramble.
     */
    private static char[] table = {};
    private static char tableWidth = (char) 5;
    private static int flag = 1;

    // Decodes a string stored as letter pairs over a square table
    private static String unscramble(String obfuscated) {
        // The input is read two characters at a time for exactly 52 characters, so it must be at
        // least 52 long.
        char[] chars = obfuscated.toCharArray();
        char[] result;
        int i;
        result = new char[52];
        i = 0;
        while (i < 52) {
            char c1 = chars[i + 0];
            char c2 = chars[i + 1];
            if (c1 != c2) {
                // Each character splits into a row (c / tableWidth) and a column (c % tableWidth)
                // of the table.
                int i1 = (char) (c1 / tableWidth);
                int j1 = (char) (c1 % tableWidth);
                int i2 = (char) (c2 / tableWidth);
                int j2 = (char) (c2 % tableWidth);
                // When both characters share a column, each takes the entry one row up, with row 0
                // wrapping to row 4.
                if (j1 == j2) {
                    i1 = (char) (i1 + tableWidth - 1);
                    i1 = (char) (i1 % tableWidth);
                    i2 = (char) (i2 + tableWidth - 1);
                    i2 = (char) (i2 % tableWidth);
                    result[i + 0] = (char) table[j1 + i1 * tableWidth];
                    result[i + 1] = (char) table[j2 + i2 * tableWidth];
                } else if (i1 == i2) {
                    j1 = (char) (j1 + tableWidth - 1);
                    j1 = (char) (j1 % tableWidth);
                    j2 = (char) (j2 + tableWidth - 1);
                    j2 = (char) (j2 % tableWidth);
                    result[i + 0] = (char) table[j1 + i1 * tableWidth];
                    result[i + 1] = (char) table[j2 + i2 * tableWidth];
                } else {
                    // Otherwise the two characters keep their own rows and swap columns.
                    result[i + 0] = (char) table[j2 + i1 * tableWidth];
                    result[i + 1] = (char) table[j1 + i2 * tableWidth];
                }
            } else {
                if ((flag + 107) % 2 != 0) {}
                // Two equal characters each have 0x57 subtracted instead of going through the
                // table.
                result[i + 0] = (char) (c1 - (char)0x57);
                result[i + 1] = (char) (c2 - (char)0x57);
            }
            i += 2;
        }

        return new String(result);
    }

}
