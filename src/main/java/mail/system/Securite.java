package mail.system;

import java.security.Key;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

public class Securite {
	/**
	 * cryptage clé symétrique
	 * @param password password du cryptage
	 * @param entree valeur à chiffrer
	 * @return valeur chiffrée encodée en base64
	 */
	public static String crypter(String password, String entree)
	{
		try
		{
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			sr.setSeed(password.getBytes("UTF-8"));
			KeyGenerator kGen = KeyGenerator.getInstance("DESEDE");
			kGen.init(168,sr);
			Key key = kGen.generateKey();
			Cipher cipher = Cipher.getInstance("DESEDE");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] texteClaire = entree.getBytes();
			byte[] texteCrypte = cipher.doFinal(texteClaire);
			return Base64.getMimeEncoder().encodeToString(texteCrypte);
		}
		catch(Exception e)
		{
			System.out.println("Erreur lors de l'encryptage des donnees");
			e.printStackTrace();
			return "";
		}
	}


	/**
	 * decryptage clé symétrique
	 * @param password password du cryptage
	 * @param entree valeur à déchiffrer
	 * @return valeur décoder
	 */
	public static String decrypter(String password, String entree)
	{
		try
		{
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			sr.setSeed(password.getBytes("UTF-8"));
			KeyGenerator kGen = KeyGenerator.getInstance("DESEDE");
			kGen.init(168,sr);
			Key key = kGen.generateKey();
			Cipher cipher = Cipher.getInstance("DESEDE");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] texteCrypte =  Base64.getMimeDecoder().decode(entree);
			byte[] texteClaire = cipher.doFinal(texteCrypte);
			return new String(texteClaire);
		}
		catch(Exception e)
		{
			System.out.println("Erreur lors du décryptage des donnees");
			e.printStackTrace();
			return "";
		}
	}
}
