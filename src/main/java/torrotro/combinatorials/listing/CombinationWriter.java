package torrotro.combinatorials.listing;

/**
 * Receives the combinations found by a {@link CombinationsGenerator} and stores them, e.g. in a file.
 */
public interface CombinationWriter {

	/**
	 * Called once, before any combination is written.
	 */
	void start();

	/**
	 * Called for each combination found.
	 *
	 * @param cmb the combination
	 */
	void write(Combination cmb);

	/**
	 * Called once, after the last combination was written.
	 */
	void done();

}
