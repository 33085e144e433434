/*
 * Wraps another factory so that its preprocessor always runs the inner postprocess path, even when
 * asked to preprocess. For a chain factory, each link is fitted on the previous link's postprocess
 * output, and the links are collected in order into a chain preprocessor. Image factories become
 * image preprocessors directly, without calling their create. info, equals, toString and version
 * defer to the wrapped factory.
 */
package com.fenrevel.library.preprocessing;

import com.fenrevel.library.external.REngine;

import gr.solnomex.lib.common.info.PreprocessorParamsInfo;
import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.outcome.Outcome;

import java.util.LinkedList;

public class ContributionModelPreprocessorFactory extends PreprocessorFactory {
    private final PreprocessorFactory fact;

    public ContributionModelPreprocessorFactory(PreprocessorFactory fact) {
        this.fact = fact;
    }

    /**
     * Both preprocess variants call the inner postprocess, so this wrapper gives the same result
     * whichever method is used.
     */
    public static class ContributionModelPreprocessor extends Preprocessor {
        private final Preprocessor pp;

        public ContributionModelPreprocessor(Preprocessor pp) {
            this.pp = pp;
        }

        @Override
        public Dataset preprocess(Dataset data) {
            return pp.postprocess(data);
        }

        @Override
        public Dataset preprocess(Dataset data, REngine eng) {
            return pp.postprocess(data, eng);
        }

        @Override
        public Dataset postprocess(Dataset data) {
            return pp.postprocess(data);
        }

        @Override
        public Dataset postprocess(Dataset data, REngine eng) {
            return pp.postprocess(data, eng);
        }

        @Override
        public Dataset construct(Dataset data) {
            return pp.construct(data);
        }

        @Override
        public Dataset construct(Dataset data, REngine eng) {
            return pp.construct(data, eng);
        }
    }

    /**
     * The image factory's create is bypassed, so its ImageDataset check does not run here; every
     * other factory goes through its own create.
     */
    private static Preprocessor create(Dataset data, Outcome outcome, PreprocessorFactory pp) {
        if (pp instanceof ImageDataPreprocessingFactory f) {
            return new ImageDataPreprocessor(f.getModel(), f.getLayer());
        }
        return pp.create(data, outcome);
    }

    private static Preprocessor create(Dataset data, Outcome outcome, PreprocessorFactory pp, REngine eng) {
        if (pp instanceof ImageDataPreprocessingFactory f) {
            return new ImageDataPreprocessor(f.getModel(), f.getLayer());
        }
        return pp.create(data, outcome, eng);
    }

    @Override
    public Preprocessor create(Dataset data, Outcome outcome, REngine eng) {
        // With no variables, the wrapped factory is never consulted.
        if (data.getNumVars() == 0) {
            return new IdentityPreprocessor();
        }
        Preprocessor pp;
        if (fact instanceof PreprocessChainFactory chainFact) {
            LinkedList<Preprocessor> pplist = new LinkedList<>();
            for (PreprocessorFactory pf : chainFact.getChain()) {
                Preprocessor curpp = create(data, outcome, pf, eng);
                // data is reassigned so that the next link is fitted on this link's output, as it
                // will be seen at transform time.
                data = curpp.postprocess(data, eng);
                pplist.add(curpp);
            }
            pp = new PreprocessChainFactory.PreprocessChainPreprocessor(pplist);
        } else {
            pp = create(data, outcome, fact, eng);
        }
        return new ContributionModelPreprocessor(pp);
    }

    @Override
    public Preprocessor create(Dataset data, Outcome outcome) {
        if (data.getNumVars() == 0) {
            return new IdentityPreprocessor();
        }
        Preprocessor pp;
        if (fact instanceof PreprocessChainFactory chainFact) {
            LinkedList<Preprocessor> pplist = new LinkedList<>();

            for (PreprocessorFactory pf : chainFact.getChain()) {

                Preprocessor curpp = create(data, outcome, pf);
                data = curpp.postprocess(data);
                pplist.add(curpp);
            }
            pp = new PreprocessChainFactory.PreprocessChainPreprocessor(pplist);
        } else {
            pp = create(data, outcome, fact);
        }

        return new ContributionModelPreprocessor(pp);
    }

    @Override
    public PreprocessorParamsInfo info() {
        return fact.info();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ContributionModelPreprocessorFactory other) {
            return fact.equals(other.fact);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Adding 1 keeps the hash distinct from the wrapped factory's hash. Equal wrappers have
        // equal inner factories, so their hashes still agree.
        return fact.hashCode() + 1;
    }

    @Override
    public String toString() {
        return fact.toString();
    }

    @Override
    public int version(){
        return fact.version();
    }
}
