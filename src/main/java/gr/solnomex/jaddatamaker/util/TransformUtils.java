/*
 * Element-wise transforms that return a new array of the same length and leave the input
 * unchanged.
 */
package gr.solnomex.jaddatamaker.util;

public class TransformUtils {
	
	public static double[] square(double[] values){
		double[] transform = new double[values.length];
		for(int i = 0; i < transform.length; i++)
			transform[i] = values[i]*values[i];
		return transform;
	}
	
	public static double[] cube(double[] values){
		double[] transform = new double[values.length];
		for(int i = 0; i < transform.length; i++)
			transform[i] = values[i]*values[i]*values[i];
		return transform;
	}
	
	/**
	 * Negative inputs become NaN under Math.sqrt.
	 */
	public static double[] sqrt(double[] values){
		double[] transform = new double[values.length];
		for(int i = 0; i < transform.length; i++)
			transform[i] = Math.sqrt(values[i]);
		return transform;
	}

	/**
	 * Math.log maps 0 to negative infinity and negative inputs to NaN.
	 */
	public static double[] log(double[] values){
		double[] transform = new double[values.length];
		for(int i = 0; i < transform.length; i++)
			transform[i] = Math.log(values[i]);
		return transform;
	}
}
