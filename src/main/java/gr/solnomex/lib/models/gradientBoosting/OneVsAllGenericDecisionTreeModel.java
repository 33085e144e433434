/*
 * Combines one decision tree per class into a single categorical prediction: each tree scores the
 * sample, and its value becomes that class's entry. Each tree is stored as its root node, which is
 * either a branch or a leaf, and the array is read from and written to JSON under the property m.
 */
package gr.solnomex.lib.models.gradientBoosting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.datavec.prediction.CategoricalPrediction;
import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.util.Indexing;
import gr.solnomex.lib.datavec.variable.util.IdentityVariableTransformer;
import gr.solnomex.lib.models.DecisionTreeModel;
import gr.solnomex.lib.models.Model;

import java.io.Serializable;

public class OneVsAllGenericDecisionTreeModel extends Model implements Serializable {

	@JsonProperty("m")
	private final DecisionTreeModel m[];

	@JsonCreator
	public OneVsAllGenericDecisionTreeModel(@JsonProperty("m") DecisionTreeModel m[]) {
		super(IdentityVariableTransformer.SINGLETON);
		this.m = m;
	}

	@Override
	public Prediction predict(Sample sample) {
		// One slot per tree, so with three trees the result holds three scores in tree order.
		final double pred[] = new double[m.length];
		
		Indexing.rangeList(0, m.length-1).forEach(ind -> {
			// Each root is cast to its concrete node type to reach its predict method; any root
			// that is not a BranchNode is taken as a LeafNode, and any other type fails the cast.
			if (m[ind] instanceof DecisionTreeModel.BranchNode) {
				pred[ind] = ((DecisionTreeModel.BranchNode)m[ind]).predict(sample).getPrediction();
			}
			else {
				pred[ind] = ((DecisionTreeModel.LeafNode)m[ind]).predict(sample).getPrediction();
			}
		});

		return new CategoricalPrediction(0.0, pred);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		OneVsAllGenericDecisionTreeModel that = (OneVsAllGenericDecisionTreeModel) o;

		// Trees are compared pairwise by position, so the same trees in a different order are not
		// equal.
		if (m.length != that.m.length) return false;
		for (int i=0; i<m.length; i++) if (!m[i].equals(that.m[i])) return false;
		return true;
	}

	@Override
	public int hashCode() {
		int result = 37;

		// Hash codes are summed, so the hash does not depend on tree order; equal models still
		// hash alike.
		for (DecisionTreeModel tmp: m) result += tmp.hashCode();
		return result;
	}
}
