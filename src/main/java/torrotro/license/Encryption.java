package torrotro.license;

import java.nio.file.Path;

import torrotro.TorrotroException;

/**
 * STAND-IN: the vendor's licence decryption. The vendor's key is not to be had, so this class holds
 * no key and refuses every licence; the program stops at the licence check (see README.md).
 */
public class Encryption {

	static final String REFUSAL = "The licence cannot be read: this build holds no licence key.";

	public String decrypt(Path licenseFile) throws TorrotroException {
		// Every call throws, so no licence is ever returned. The path only appears in the message.
		throw new TorrotroException(REFUSAL + " (" + licenseFile + ")");
	}

	public String decrypt(String encryptedLicense) throws TorrotroException {
		throw new TorrotroException(REFUSAL);
	}
}
