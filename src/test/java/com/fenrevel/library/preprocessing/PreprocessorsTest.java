/*
 * Fits each preprocessor on a five-sample training set with gaps, then applies it to a two-sample
 * test set. The fit helper writes the fitted preprocessor to JSON and reads it back, so most
 * checks run on the deserialized copy; the normalizer test uses live objects instead, so that
 * imputation can run before normalizing. Both sets are rewritten and reloaded before every test.
 * Column const is 1 in every training row, and each of age, color and weight is missing in one
 * training sample and in at least one test sample.
 */
package com.fenrevel.library.preprocessing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fenrevel.library.encoding.Json;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.dataset.util.DatasetLoadResult;
import gr.solnomex.lib.datavec.dataset.util.OutcomeType;
import gr.solnomex.lib.datavec.dataset.util.TargetInfo;
import gr.solnomex.lib.datavec.loader.DatasetLoader;
import gr.solnomex.lib.datavec.variable.Variable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Preprocessors fitted on a training set with missing values, then applied to a second set, also
 * after being written to JSON and read back as a model file holds them.
 */
class PreprocessorsTest {

    static final TargetInfo TARGET = new TargetInfo(OutcomeType.CATEGORICAL, "label");

    @TempDir
    Path dir;
    DatasetLoadResult train;
    Dataset test;

    @BeforeEach
    void load() throws Exception {
        // Keeps the whole load result because the factories need the training outcome as well as
        // the data; color is passed in the first list, and the tests below treat it as a coded
        // variable.
        train = DatasetLoader.readDataset(Files.writeString(dir.resolve("train.csv"), "id,age,color,weight,const,label\n"
                + "s1,30,red,70.5,1,1\ns2,45,blue,,1,0\ns3,,red,80,1,1\ns4,60,green,65,1,0\ns5,50,,75,1,1\n").toString(),
                TARGET, List.of("color"), List.of());
        test = DatasetLoader.readDataset(Files.writeString(dir.resolve("test.csv"), "id,age,color,weight,const,label\n"
                + "t1,,green,60,1,0\nt2,40,,,1,1\n").toString(), TARGET, List.of("color"), List.of()).data();
    }

    /**
     * Because of the JSON round trip, a field that is lost in serialization shows up here as a
     * wrong result.
     */
    Preprocessor fit(PreprocessorFactory factory) throws Exception {
        Preprocessor fitted = factory.create(train.data(), train.outcome());
        return Json.read(Json.writeAsString(fitted), Preprocessor.class);
    }

    static List<String> names(Dataset d) {
        return Arrays.stream(d.asVariables()).map(Variable::getName).toList();
    }

    /**
     * The values come back as a copy, so asserting on them cannot alter the dataset.
     */
    static double[] values(Dataset d, String name) {
        return d.getVariable(name).getDataCopy();
    }

    @Test
    void constantRemoverDropsWhatWasConstant() throws Exception {
        // Only const had a single value across the training rows, so only it is dropped from the
        // test set, whatever the test rows hold.
        assertEquals(List.of("age", "color", "weight"), names(fit(new ConstantRemoverFactory()).postprocess(test)));
    }

    @Test
    void imputationsFillWithTrainingMeansAndModes() throws Exception {
        Dataset means = fit(new MeanImputationFactory()).postprocess(test);
        // Training ages 30, 45, 60 and 50 average 185 / 4 = 46.25, which fills t1; weights 70.5,
        // 80, 65 and 75 average 290.5 / 4 = 72.625, which fills t2. Mean imputation leaves color
        // alone, so t2 keeps NaN.
        assertArrayEquals(new double[] {46.25, 40}, values(means, "age"));
        assertArrayEquals(new double[] {60, 72.625}, values(means, "weight"));
        assertArrayEquals(new double[] {0, Double.NaN}, values(means, "color"));
        Dataset modes = fit(new ModeImputationFactory()).postprocess(test);
        // Red appears twice among the training colors, so t2's missing color becomes 2, the code
        // for red; mode imputation leaves t1's missing age as NaN.
        assertArrayEquals(new double[] {0, 2}, values(modes, "color"));
        assertArrayEquals(new double[] {Double.NaN, 40}, values(modes, "age"));
    }

    @Test
    void normalizerUsesTrainingMeanAndSampleDeviation() throws Exception {
        Preprocessor imputer = new MeanImputationFactory().create(train.data(), train.outcome());
        Preprocessor normalizer = new NormalizerFactory().create(imputer.preprocess(train.data()), train.outcome());
        // After mean imputation the training weights are 70.5, 72.625, 80, 65 and 75, which differ
        // from 72.625 by 2.125, 0, 7.375, 7.625 and 2.375; dividing the sum of squares by 4 = n -
        // 1 gives the sample deviation. t2's imputed weight equals the mean, so it normalizes to
        // 0.
        double std = Math.sqrt((2.125 * 2.125 + 7.375 * 7.375 + 7.625 * 7.625 + 2.375 * 2.375) / 4);
        assertArrayEquals(new double[] {(60 - 72.625) / std, 0}, values(normalizer.postprocess(imputer.postprocess(test)), "weight"), 1e-12);
    }

    @Test
    void indicatorsFlagTheMissingValuesOfTheVariablesThatHadThem() throws Exception {
        // Uses preprocess, not postprocess. An indicator follows each variable that had a gap in
        // training, so const, never missing, gets none; t1 lacks age and t2 lacks weight.
        Dataset flagged = fit(new IndicatorVariablesFactory()).preprocess(test);
        assertEquals(List.of("age", "age_Indicator", "color", "color_Indicator", "weight", "weight_Indicator", "const"), names(flagged));
        assertArrayEquals(new double[] {1, 0}, values(flagged, "age_Indicator"));
        assertArrayEquals(new double[] {0, 1}, values(flagged, "weight_Indicator"));
    }

    @Test
    void chainFitsEachStepOnTheOutputOfTheOneBefore() throws Exception {
        PreprocessChainFactory chain = new PreprocessChainFactory(List.of(new ConstantRemoverFactory(),
                new MeanImputationFactory(), new ModeImputationFactory(), new NormalizerFactory()));
        // Each step is fitted on the previous step's output, so const is gone, color gets its
        // mode, and t1's age, filled with the training mean, normalizes to 0.
        Dataset done = fit(chain).postprocess(test);
        assertEquals(List.of("age", "color", "weight"), names(done));
        assertArrayEquals(new double[] {0, 2}, values(done, "color"));
        assertEquals(0.0, values(done, "age")[0], 1e-12);

        // A contribution preprocessor built from the same chain, without the JSON round trip, must
        // give the same weights through preprocess.
        Preprocessor contribution = new ContributionModelPreprocessorFactory(chain).create(train.data(), train.outcome());
        assertArrayEquals(values(done, "weight"), values(contribution.preprocess(test), "weight"), 1e-12);
    }

    @Test
    void customPreprocessorLoadsTheDatasetStoredForTheSamples() throws Exception {
        // The sample names t1,t2 map to storage key 7, a file under the given directory prefix
        // that holds the training set. Preprocessing the test set returns that stored set of 5
        // samples, while postprocess hands back the very object it was given.
        CustomPreprocessorFactory factory = new CustomPreprocessorFactory("stored", dir + "/");
        factory.setMap_to_storage(Map.of("t1,t2", 7));
        train.data().toFile(dir.resolve("7").toString());
        Preprocessor custom = factory.create(train.data(), train.outcome());
        assertEquals(5, custom.preprocess(test).getNumSamples());
        assertSame(train.data(), custom.postprocess(train.data()));
    }
}
