/*
 * Prints the value parsed from the zero-padded string 01 to standard output.
 */
package belvoZo;

public class test {

	public static void main(String[] args) {
		System.out.println(Integer.parseInt("01"));
	}
}
