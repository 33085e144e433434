/*
 * Defines factories that fit a Preprocessor from training data and an outcome, with Jackson
 * choosing the concrete factory from the "type" property. Callers build a preprocessor through
 * create, and the REngine overload by default ignores the engine. Subclasses must supply their own
 * equals, hashCode and toString, a parameter summary through info, and a version number.
 */
package com.fenrevel.library.preprocessing;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fenrevel.library.external.REngine;

import gr.solnomex.lib.common.info.PreprocessorParamsInfo;
import gr.solnomex.lib.datavec.dataset.Dataset;
import gr.solnomex.lib.datavec.outcome.Outcome;

import java.io.Serializable;

/**
 * Only the factories listed here can be read back from JSON by type name.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = ConstantRemoverFactory.class),
    @JsonSubTypes.Type(value = IdentityFactory.class),
    @JsonSubTypes.Type(value = IndicatorVariablesFactory.class),
    @JsonSubTypes.Type(value = MeanImputationFactory.class),
    @JsonSubTypes.Type(value = ModeImputationFactory.class),
    @JsonSubTypes.Type(value = NormalizerFactory.class),
    @JsonSubTypes.Type(value = PreprocessChainFactory.class),
    @JsonSubTypes.Type(value = CustomPreprocessorFactory.class),
    @JsonSubTypes.Type(value = MissForestFactory.class),
    @JsonSubTypes.Type(value = PPCAImpFactory.class),
    @JsonSubTypes.Type(value = SoftImpFactory.class),
    @JsonSubTypes.Type(value = SoftImputePreprocessingFactory.class),
    @JsonSubTypes.Type(value = PPCAPreprocessingFactory.class),
    @JsonSubTypes.Type(value = ImageDataPreprocessingFactory.class),
})
public abstract class PreprocessorFactory implements Serializable {

  private static final long serialVersionUID = 3415111007907163414L;

  public abstract Preprocessor create(Dataset data, Outcome outcome);

  public Preprocessor create(Dataset data, Outcome outcome, REngine eng) {
    return create(data, outcome);
  }

  public abstract PreprocessorParamsInfo info();

  public abstract boolean equals(Object obj);

  public abstract int hashCode();

  public abstract String toString();

  // Excluded from JSON; the base description is empty, so a subclass overrides this to show any
  // text.
  @JsonIgnore
  public String getDescription() {
    return "";
  }

  public abstract int version();


}
