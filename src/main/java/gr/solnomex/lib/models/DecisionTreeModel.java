/*
 * Represents a binary decision tree as nested models. A branch tests one sample value with its
 * splitting rule and delegates to its left subtree when the rule holds, otherwise to its right,
 * until a leaf returns its stored prediction. The same recursion drives printing: printTree
 * threads an indent string and a side flag down the tree to draw connector lines. It also drives
 * containsVariable, which asks whether any branch splits on a given index. Nodes are built through
 * the static factories and use the identity transformer unless Jackson supplies one for a branch.
 */
package gr.solnomex.lib.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import gr.solnomex.lib.datavec.prediction.CategoricalPrediction;
import gr.solnomex.lib.datavec.prediction.Prediction;
import gr.solnomex.lib.datavec.sample.Sample;
import gr.solnomex.lib.datavec.variable.util.IdentityVariableTransformer;
import gr.solnomex.lib.datavec.variable.util.VariableTransformer;
import gr.solnomex.lib.models.decisiontree.InsideSetSplittingRule;
import gr.solnomex.lib.models.decisiontree.LessThanSplittingRule;
import gr.solnomex.lib.models.decisiontree.SplittingRule;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Objects;

/**
 * Class representing a Decision Tree Model.
 * At its core it is a tree with splitting rules and predictions for samples.
 *
 */
public abstract class DecisionTreeModel extends InterpretableModel implements Serializable {

    private static final long serialVersionUID = -1797927471010782951L;

    public DecisionTreeModel(VariableTransformer transformer){
        super(transformer);
    }

    /*
    	The node classes below (leaf and branch nodes) are the basic elements for creating,
    	printing and predicting with the tree.
     */

    protected abstract String printTree(boolean isRight, String indent);

    /**
     * Reports whether any branch in this subtree splits on the given variable index; leaves answer
     * false.
     */
    public abstract boolean containsVariable(int var);

    public abstract Prediction predict(Sample s);

    /**
     * A leaf that echoes the sample back: its prediction wraps a copy of the sample's data.
     */
    public static class NoOpLeafNode extends DecisionTreeModel {

        private static final long serialVersionUID = 4562495723859726895L;

        @JsonCreator
        public NoOpLeafNode() {
            super(IdentityVariableTransformer.SINGLETON);
        }

        @Override
        public Prediction predict(Sample s) {
            return new CategoricalPrediction(s.getDataCopy()) ;
        }

        @Override
        public String toString() {
            return "Identity\n";
        }

        @Override
        protected String printTree(boolean isRight, String indent) {
            if (isRight) {
                return indent + " \\----- " + "Identity" + "\n";
            } else {
                return indent + " /----- " + "Identity" + "\n";
            }
        }

        @Override
        public boolean containsVariable(int var) {
            return false;
        }

        /**
         * All instances are equal to each other, and the constant hash keeps hashCode consistent
         * with that.
         */
        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if( !(o instanceof NoOpLeafNode)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            return 41;
        }
    }



	/**
	 * A LeafNode just contains the prediction
	 * which constitutes the leaf of the structure.
	 *
	 */
    public static class LeafNode extends DecisionTreeModel {
        private static final long serialVersionUID = 4119991558896662442L;

        private final Prediction pred;

    	/**
    	 * Implements the LeafNode's constructor 
    	 * @param pred the Prediction for this LeafNode
    	 */
        @JsonCreator
        public LeafNode(@JsonProperty("pred") Prediction pred) {
            super(IdentityVariableTransformer.SINGLETON);
            this.pred = pred;
        }

        /**
         * Returns the same stored Prediction instance for every sample, without reading the
         * sample.
         */
        @Override
        public Prediction predict(Sample s) {
            return this.pred;
        }

        @Override
        public String toString() {
            return pred.getPrediction()+"\n";
        }

        /**
         * Draws the leaf's value after the indent built up by its ancestors, with a slash
         * connector for a left child and a backslash for a right one.
         */
        @Override
        protected String printTree(boolean isRight, String indent) {
            if (isRight) {
                return indent + " \\----- " + pred.getPrediction()+"\n";

            } else {
                return indent + " /----- " + pred.getPrediction()+"\n";
            }
        }

        @Override
        public boolean containsVariable(int var) {
            return false;
        }

        public Prediction getPred() {
            return pred;
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;
            LeafNode leafNode = (LeafNode) o;
            return Objects.equals(pred, leafNode.pred);
        }

        @Override
        public int hashCode() {
            return Objects.hash(pred);
        }
    }


	/**
	 * This is the other extreme of the LeafNode which is a Branch
	 * which contains inside it a Left DecisionTreeModel, a Right DecisionTreeModel and a 
	 * SplittingRule indicating which of those it will use for the prediction
	 *
	 */
    public static class BranchNode extends DecisionTreeModel {
        private static final long serialVersionUID = -1797927471010782951L;

        private final DecisionTreeModel left;
        private final DecisionTreeModel right;
        private final SplittingRule rule;
        /**
         * Index of the split variable, cached from the rule at construction; predict reads the
         * sample value at this index and containsVariable compares against it.
         */
        private final int var;

    	/**
    	 * The constructor for creating a DecisionTree Branch having a left and a right
    	 * decision tree and a splitting rule which is used for deciding which of the two
    	 * to predict for a given sample.
    	 * 
    	 * @param left
    	 * 		the left DecisionTreeModel
    	 * @param right
    	 * 		the right DecisionTreeModel
    	 * @param rule
    	 * 		the SplittingRule indicating which one to use
    	 */
        public BranchNode(DecisionTreeModel left, DecisionTreeModel right, SplittingRule rule) {
            this(left, right, rule, IdentityVariableTransformer.SINGLETON);
        }

    	/**
    	 * The constructor for creating a DecisionTree Branch having a left and a right
    	 * decision tree and a splitting rule which is used for deciding which of the two
    	 * to predict for a given sample.
    	 * 
    	 * @param left
    	 * 		the left DecisionTreeModel
    	 * @param right
    	 * 		the right DecisionTreeModel
    	 * @param rule
    	 * 		the SplittingRule indicating which one to use
    	 * @param transformer
    	 * 		the variable transformer
    	 */
        @JsonCreator
        private BranchNode(@JsonProperty("left") DecisionTreeModel left, @JsonProperty("right") DecisionTreeModel right, 
        		@JsonProperty("rule") SplittingRule rule, @JsonProperty("transformer") VariableTransformer transformer) {
            // The rule is dereferenced here, so a null rule fails at construction rather than at
            // prediction.
            super(transformer);
            this.left = left;
            this.right = right;
            this.rule = rule;
            this.var = rule.getVariableIndex();
        }

        /**
         * Routes to the left subtree when the rule holds for the sample's value at the split
         * index, otherwise to the right; the recursion ends at a leaf.
         */
        @Override
        public Prediction predict(Sample s){
            return rule.holds(s.getValueAt(var))? left.predict(s) : right.predict(s);
        }

        /**
         * The root is printed without a connector: its left subtree above it and its right subtree
         * below, both starting from an empty indent.
         */
        @Override
        public String toString() {
            return left.printTree(false,"")+printNodeValue()+right.printTree(true,"");
        }

        /**
         * Formats the split as the variable label, " <= " and the threshold with three decimals,
         * for example 0.5 as 0.500, or for an InsideSetSplittingRule " in " and its set, for
         * example {2, 5}.
         */
        private String printNodeValue() {
            String str = "";
            str += "v"+rule.getVariableIndex() + (rule instanceof InsideSetSplittingRule ? " in " + ((InsideSetSplittingRule) rule).getSet() : " <= " +
                    new DecimalFormat("#0.000").format(((LessThanSplittingRule) rule).getThreshold()));
            str+= "\n";
            return str;
        }

        public DecisionTreeModel getLeft() {
            return left;
        }

        public DecisionTreeModel getRight() {
            return right;
        }

        public SplittingRule getRule() {
            return rule;
        }

        /**
         * Left subtrees print above the node and right subtrees below. On the side facing this
         * node's parent, the child indent gets a " |      " column so the vertical line reaches
         * the parent's connector; the outer side gets plain spaces.
         */
        @Override
        protected String printTree(boolean isRight, String indent) {
            if (isRight) {
                return left.printTree(false, indent + " |      ")
                        + indent + " \\----- "+printNodeValue()
                        + right.printTree(true, indent + "        ");
            } else {
                return left.printTree(false, indent + "        ")
                        + indent + " /----- "+printNodeValue()
                        + right.printTree(true, indent + " |      ");
            }
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;
            BranchNode branch = (BranchNode) o;
            return Objects.equals(branch.rule, this.rule) &&
                    Objects.equals(branch.left, this.left) &&
                    Objects.equals(branch.right, this.right);
        }

        @Override
        public int hashCode() {
            return Objects.hash(left)+Objects.hash(right);
        }

        /**
         * Checks this node's index first, then searches both subtrees depth-first and stops at the
         * first match.
         */
        @Override
        public boolean containsVariable(int var) {
            return this.var==var || left.containsVariable(var) || right.containsVariable(var);
        }
    }

    /**
     * The factories return the abstract type so leaves and branches can be nested freely;
     * makeBranchNode uses the identity transformer.
     */
    public static DecisionTreeModel makeLeafNode(Prediction pred){
        return new LeafNode(pred);
    }

    public static DecisionTreeModel makeBranchNode(DecisionTreeModel left, DecisionTreeModel right, SplittingRule rule){
        return new BranchNode(left, right, rule);
    }



    /**
     * Generic label for the base type; LeafNode and BranchNode override it to print their
     * contents.
     */
    public String toString(){
        return "Decision Tree Model";
    }
}
