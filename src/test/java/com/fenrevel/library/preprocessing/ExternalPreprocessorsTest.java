/*
 * Before every test, an eight-sample training set and a two-sample test set are written as CSV
 * files into a fresh temporary directory and loaded. Each test fits a preprocessor or model on the
 * training data and checks what it makes of the test data: variable names and order, the absence
 * of NaN, and filled cells against the linear pattern in the training rows. Most fits first go
 * through a JSON round trip, so the object applied is the deserialised one.
 */
package com.fenrevel.library.preprocessing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrevel.library.encoding.Json;

import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.dataset.util.DatasetLoadResult;
import gr.solnomex.lib.datavec.dataset.util.OutcomeType;
import gr.solnomex.lib.datavec.dataset.util.TargetInfo;
import gr.solnomex.lib.datavec.loader.DatasetLoader;
import gr.solnomex.lib.datavec.variable.Variable;

import com.fenrevel.library.external.ProcessPythonEngine;
import com.fenrevel.library.external.REngine;
import com.fenrevel.library.external.RserveRengine;
import com.fenrevel.library.jaddatamaker.dataaccess.DataSource;

import gr.solnomex.lib.datavec.dataset.ImageDataset;
import gr.solnomex.lib.datavec.prediction.CategoricalPrediction;
import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.util.CountDown;
import gr.solnomex.lib.datavec.variable.util.IdentityVariableTransformer;
import gr.solnomex.lib.models.Model;
import gr.solnomex.lib.models.PythonModel;
import gr.solnomex.lib.models.python.enums.ModelType;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.script.ScriptException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rosuda.REngine.Rserve.RConnection;

/**
 * Preprocessors that run through R (Rserve on this machine) or through python3, fitted on one
 * dataset with missing values and applied to another.
 */
class ExternalPreprocessorsTest {

    @TempDir
    Path dir;
    /**
     * Kept as the whole load result because fitting needs both the data and the outcome.
     */
    DatasetLoadResult train;
    /**
     * Only the data is kept, since preprocessors are applied to the test variables alone.
     */
    Dataset test;

    @BeforeEach
    void load() throws Exception {
        // y is the continuous outcome, so the feature variables that the assertions name are a, b
        // and c.
        TargetInfo target = new TargetInfo(OutcomeType.CONTINUOUS, "y");
        // On every training row b is 2a and c is 3a, with one gap each in a (s5), b (s3) and c
        // (s6), so an imputer that finds the linear structure can recover test gaps closely.
        train = DatasetLoader.readDataset(Files.writeString(dir.resolve("train.csv"), "id,a,b,c,y\n"
                + "s1,1,2,3,1\ns2,2,4,6,2\ns3,3,,9,3\ns4,4,8,12,4\ns5,,10,15,5\ns6,6,12,,6\ns7,7,14,21,7\ns8,8,16,24,8\n").toString(),
                target, List.of(), List.of());
        // t1 lacks b, which the pattern puts at 10, and t2 lacks a, which the pattern puts at 3;
        // the value checks below use these numbers.
        test = DatasetLoader.readDataset(Files.writeString(dir.resolve("test.csv"), "id,a,b,c,y\n"
                + "t1,5,,15,1\nt2,,6,9,2\n").toString(), target, List.of(), List.of()).data();
    }

    static double[][] rows(Dataset d) {
        return d.getDataCopy();
    }

    /**
     * Checks that the three features come back in order with no NaN left, and that observed test
     * cells, a of t1 (5) and c of t2 (9), are unchanged within the tolerance.
     */
    static void assertCompleteAndKept(Dataset imputed, double tolerance) {
        assertEquals(List.of("a", "b", "c"), Arrays.stream(imputed.asVariables()).map(Variable::getName).toList());
        double[][] rows = rows(imputed);
        assertTrue(Arrays.stream(rows).flatMapToDouble(Arrays::stream).noneMatch(Double::isNaN), Arrays.deepToString(rows));
        assertEquals(5, rows[0][0], tolerance);
        assertEquals(9, rows[1][2], tolerance);
    }

    Preprocessor fit(PreprocessorFactory factory) throws Exception {
        return fit(factory, train);
    }

    static Preprocessor fit(PreprocessorFactory factory, DatasetLoadResult data) throws Exception {
        // The fitted preprocessor is written to JSON and read back as the Preprocessor base type,
        // so a test passes only if deserialisation restores the fitted state.
        return Json.read(Json.writeAsString(factory.create(data.data(), data.outcome())), Preprocessor.class);
    }

    @Test
    void rImputersThroughRserve() throws Exception {
        // For PPCA only the filling of every gap is checked, not the filled values.
        Dataset ppca = fit(new PPCAPreprocessingFactory(1)).postprocess(test);
        assertTrue(Arrays.stream(rows(ppca)).flatMapToDouble(Arrays::stream).noneMatch(Double::isNaN));
        Dataset soft = fit(new SoftImputePreprocessingFactory(1, 0)).postprocess(test);
        assertCompleteAndKept(soft, 0);
        // Tolerance 0.1: b of t1 should come out near 2 × 5 and a of t2 near 9 / 3.
        assertEquals(10, rows(soft)[0][1], 0.1);
        assertEquals(3, rows(soft)[1][0], 0.1);
    }

    @Test
    void rFunctionsFromScripts() throws Exception {
        // The fit returns a one-row matrix of training column means plus shift; the apply function
        // writes row 1 of that matrix into each gap of the data it is given.
        Files.writeString(dir.resolve("meanfit.R"), """
                meanfit <- function(data, outcome, binary, categorical, ordinal, continuous, shift) {
                  matrix(colMeans(data, na.rm = TRUE) + shift, nrow = 1)
                }
                """);
        Files.writeString(dir.resolve("meanapply.R"), """
                meanapply <- function(data, prep_mat, shift) {
                  for (j in seq_len(ncol(data))) data[is.na(data[, j]), j] <- prep_mat[1, j]
                  data
                }
                """);
        // Created and applied directly, without the JSON round trip.
        Dataset functions = new RFunctionsFactory(dir.toString(), "meanfit", "meanapply", ", shift = 1")
                .create(train.data(), train.outcome()).postprocess(test);
        // Expected rows: the gap in t1's b becomes the mean of the seven observed training b
        // values, 66/7, plus the shift of 1, and t2's gap in a becomes (1+2+3+4+6+7+8)/7 = 31/7
        // plus 1; observed cells stay as read.
        assertArrayEquals(new double[] {5, 66.0 / 7 + 1, 15, 31.0 / 7 + 1, 6, 9}, Arrays.stream(rows(functions)).flatMapToDouble(Arrays::stream).toArray(), 1e-12);
    }

    @Test
    void rPreprocessorOnOneSampleWithACategoricalVariable() throws Exception {
        // k is declared categorical with the values u and v; s3, at index 2, lacks b.
        DatasetLoadResult coded = DatasetLoader.readDataset(Files.writeString(dir.resolve("coded.csv"), "id,a,b,k,y\n"
                + "s1,1,2,u,1\ns2,2,4,v,2\ns3,3,,u,3\ns4,4,8,v,4\ns5,,10,u,5\ns6,6,12,v,6\n").toString(),
                new TargetInfo(OutcomeType.CONTINUOUS, "y"), List.of("k"), List.of());
        // Fitted on all six coded samples but applied to s3 alone, so a one-row dataset has to
        // come back as one row.
        double[][] one = rows(fit(new SoftImputePreprocessingFactory(1, 0), coded).postprocess(coded.data().getSampleSubset(new int[] {2})));
        assertEquals(1, one.length);
        // a of s3 is observed and must stay exactly 3.
        assertEquals(3, one[0][0]);
        // The gap in b should be filled near 2 × 3.
        assertEquals(6, one[0][1], 0.5);
        // The categorical column is checked at exactly 0, with no tolerance.
        assertEquals(0, one[0][2]);
    }

    @Test
    void rPreprocessorGivenItsVariablesInAnotherOrder() throws Exception {
        // The columns arrive as c, a, b, unlike the training order a, b, c, so the fitted
        // preprocessor has to find its variables by name rather than by position.
        Dataset reordered = DatasetLoader.readDataset(Files.writeString(dir.resolve("reordered.csv"), "id,c,a,b,y\n"
                + "t1,15,5,,1\nt2,9,,6,2\n").toString(), new TargetInfo(OutcomeType.CONTINUOUS, "y"), List.of(), List.of()).data();
        Dataset soft = fit(new SoftImputePreprocessingFactory(1, 0), train).postprocess(reordered);
        // The output keeps the dataset's own column order, not the training order.
        assertEquals(List.of("c", "a", "b"), Arrays.stream(soft.asVariables()).map(Variable::getName).toList());
        // Rows in c, a, b order: t1 is 15, 5 and a filled 10; t2 is 9, a filled 3 and 6.
        assertArrayEquals(new double[] {15, 5, 10, 9, 3, 6}, Arrays.stream(rows(soft)).flatMapToDouble(Arrays::stream).toArray(), 0.1);
    }

    @Test
    void nestedRFunctionCarriesItsFittedFunctionToRserve() throws Exception {
        // The fit here returns an R function that captures the shifted means, so applying it needs
        // that function evaluated in an R session; the expected values are those of the two-script
        // test.
        Files.writeString(dir.resolve("nestedmean.R"), """
                nestedmean <- function(data, outcome, binary, categorical, ordinal, continuous, shift) {
                  means <- colMeans(data, na.rm = TRUE) + shift
                  function(x) { for (j in seq_len(ncol(x))) x[is.na(x[, j]), j] <- means[j]; x }
                }
                """);
        Dataset nested = new NestedRFunctionFactory(dir.toString(), "nestedmean", ", shift = 1").create(train.data(), train.outcome()).postprocess(test);
        assertArrayEquals(new double[] {5, 66.0 / 7 + 1, 15, 31.0 / 7 + 1, 6, 9}, Arrays.stream(rows(nested)).flatMapToDouble(Arrays::stream).toArray(), 1e-12);
    }

    @Test
    void rFunctionsHandTheirConnectionBackWhenRFails() throws Exception {
        // A connection taken and returned at once sits on top of the idle pool.
        RConnection idle = CountDown.get();
        CountDown.unget(idle);
        // No absent.R is written to the directory, so each of the three calls fails in R and is
        // expected to surface as IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new RFunctionsFactory(dir.toString(), "absent", "absent", "").create(train.data(), train.outcome()));
        assertThrows(IllegalStateException.class, () -> new RFunctionsFactory.RFunctionsPreprocessor(dir.toString(), "absent", new double[][] {{0}}, "").preprocess(test));
        assertThrows(IllegalStateException.class, () -> new NestedRFunctionFactory(dir.toString(), "absent", "").create(train.data(), train.outcome()));
        // get pops the most recently returned connection, so getting the same object back shows
        // that the failing calls returned theirs to the pool instead of dropping or closing it.
        RConnection next = CountDown.get();
        CountDown.unget(next);
        assertSame(idle, next);
    }

    @Test
    void contributionWrapperFitsThroughTheEngineItIsGiven() throws Exception {
        List<String> scripts = new ArrayList<>();
        // Records every script passed to eval before running it.
        REngine engine = new RserveRengine() {
            @Override
            public void eval(String script) throws ScriptException {
                scripts.add(script);
                super.eval(script);
            }
        };
        // This create takes the engine as an argument, the form the recording engine needs.
        Preprocessor soft = new ContributionModelPreprocessorFactory(new SoftImputePreprocessingFactory(1, 0)).create(train.data(), train.outcome(), engine);
        // A non-empty record shows that fitting ran through the engine given, not one the wrapper
        // opened itself.
        assertFalse(scripts.isEmpty());
        // Applied with preprocess rather than postprocess and without the JSON round trip.
        assertCompleteAndKept(soft.preprocess(test), 0);
    }

    @Test
    void pythonImputers() throws Exception {
        assertCompleteAndKept(fit(new MissForestFactory(5, false, 20, 2, 1, 0, 0)).postprocess(test), 0);
        assertCompleteAndKept(fit(new PPCAImpFactory(1)).postprocess(test), 0);
        Dataset soft = fit(new SoftImpFactory(2, 0)).postprocess(test);
        assertCompleteAndKept(soft, 0);
        // Same expected values as the R soft imputer, with a wider tolerance of 0.5.
        assertEquals(10, rows(soft)[0][1], 0.5);
        assertEquals(3, rows(soft)[1][0], 0.5);
    }

    @Test
    void imagePreprocessorAddsFeaturesComputedFromEachImage() throws Exception {
        Map<String, String> images = new HashMap<>();
        String[] samples = {"s1", "s2"};
        for (int i = 0; i < samples.length; i++) {
            // 16 by 16 images, all white for s1 and all black for s2, so the two should give
            // opposite features.
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    image.setRGB(x, y, i == 0 ? 0xFFFFFF : 0x000000);
                }
            }
            Path file = dir.resolve(samples[i] + ".png");
            ImageIO.write(image, "png", file.toFile());
            images.put(samples[i], file.toString());
        }
        // The first two training samples, s1 and s2, which the map links to their image files by
        // sample name.
        Dataset inner = train.data().getSampleSubset(new int[] {0, 1});
        ImageDataset data = new ImageDataset(inner, "scan", images);
        // No outcome is passed.
        Dataset withImages = new ImageDataPreprocessingFactory("VGG19", "block5_pool").create(data, null).preprocess(data);
        // The 3 existing variables plus 112 added ones, written as 64 + 48.
        assertEquals(3 + 64 + 48, withImages.getNumVars());
        // Added columns are named __img followed by an index; __img0 and __img64 tell the white
        // image from the black one, while __img65 is 0 for both.
        assertArrayEquals(new double[] {1, 0}, values(withImages, "__img0"));
        assertArrayEquals(new double[] {0, 1}, values(withImages, "__img64"));
        assertArrayEquals(new double[] {0, 0}, values(withImages, "__img65"));
    }

    static double[] values(Dataset d, String name) {
        return d.getVariable(name).getDataCopy();
    }

    @Test
    void pythonModelPredictsThroughItsScript() throws Exception {
        // The script opens the file named by its first argument and compares its text with
        // "classifier", then writes the pickled model to the file named by its second; the
        // classifier learns label 1 from x = 2 up, the regressor y = 2x.
        Path trainer = Files.writeString(dir.resolve("train.py"), """
                import pickle, sys
                from sklearn.linear_model import LinearRegression, LogisticRegression
                kind = open(sys.argv[1]).read()
                model = LogisticRegression() if kind == "classifier" else LinearRegression()
                model.fit([[0], [1], [2], [3]], [0, 0, 1, 1] if kind == "classifier" else [0, 2, 4, 6])
                open(sys.argv[2], "wb").write(pickle.dumps(model))
                """);
        // One variable x with two samples, at 0 and 5; there is no target, and each of the four
        // name arrays is empty.
        Dataset x = DatasetLoader.readDataFromFile(DataSource.readingFromPath(Files.writeString(dir.resolve("x.csv"), "id,x\nu1,0\nu2,5\n")),
                null, new String[0], new String[0], new String[0], new String[0]).data();
        ProcessPythonEngine python = new ProcessPythonEngine();
        PythonModel classifier = new PythonModel(python.evalAsBytes(trainer.toString(), "classifier", 1),
                IdentityVariableTransformer.SINGLETON, ModelType.CLASSIFIER, "/python/python_preprocessor.py");
        // The classifier is written to JSON and read back as the Model base type before
        // predicting, so its pickled bytes and settings have to survive the round trip.
        Prediction[] classes = Json.read(Json.writeAsString(classifier), Model.class).predict(x);
        // 0 lies inside the class-0 training region and 5 far past the class-1 one, hence the
        // looser bound for the first and the tighter one for the second.
        assertTrue(((CategoricalPrediction) classes[0]).getScore(0) > 0.5);
        assertTrue(((CategoricalPrediction) classes[1]).getScore(1) > 0.9);
        PythonModel regressor = new PythonModel(python.evalAsBytes(trainer.toString(), "regressor", 1),
                IdentityVariableTransformer.SINGLETON, ModelType.REGRESSOR, "/python/python_preprocessor.py");
        // The regressor is used without the round trip and should give 2 × 5 = 10 for u2.
        assertEquals(10, regressor.predict(x)[1].getPrediction(), 1e-9);
    }
}
