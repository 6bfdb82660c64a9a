package com.valberex.TeDecrypt;

/**
 * The {@code TeDecrypt} class holds the decryption procedures.
 */
	public class TeDecrypt {
        /**
         * The {@code Decrypt(String key, String cypherKey, String cypher)} method is the main interface to access the decryption methods
         *
         * @param key the text that {@code cypherKey} must decrypt to
         * @param cypherKey the encrypted key
         * @param cypher the text to decrypt
         * @return Decryption of the cipher, an empty string for an empty cipher, or an error text
         * @see #decryptChecked(String key, String cypherKey, String cypher)
         */
        public static String Decrypt(String key, String cypherKey, String cypher) {
            return decryptChecked(key, cypherKey, cypher);
            }

            /* Shifts every printable character (32..125) back by the matching character of the repeated key */
            private static String substitute(String cypher) {
            char[] spkey = "SPKEY_PLACEHOLDER".toCharArray();

            String str1 = new String(spkey);

            char[] gkey = "GKEY_PLACEHOLDER".toCharArray();

            String str2 = new String(gkey);

            String str = new StringBuilder(str2).append(str2).toString();

            char[] rigdef = "RIGDEF_PLACEHOLDER".toCharArray();

            String str3 = new String(rigdef);
            String str0 = new StringBuilder(str3).append(str3).toString();

            char[] Osaristres = "OSARISTRES_PLACEHOLDER".toCharArray();

            String str4 = new String(Osaristres);

            String str_1 = new StringBuilder(str4).append(str4).toString();
            str_1 = new StringBuilder(str_1).append(str).toString();
            str_1 = str_1.concat(str1);
            str_1 = new StringBuilder(str0).append(str_1).toString();
            str_1 = str_1.concat(str1);

            String search = "";
            String output = "";

            for (int i = 32; i < 126; i++) {
            char persearch = (char) i;
            search = new StringBuilder(search).append(persearch).toString();
            }
            // repeat the key until it is longer than the cypher
            while (cypher.length() >= str1.length()) {
            str1 = str1.concat(str1);
            }


            for (int i = 0; i <= cypher.length() - 1; i++) {

            if (search.indexOf(cypher.charAt(i)) == -1) {
            output += cypher.charAt(i);
            } else {
            int c = search.indexOf(cypher.charAt(i));
            int b = search.indexOf(str1.charAt(i));
            int tgt1 = (c + 94 - b) % 94;

            char test = search.charAt(tgt1);
            output += test;
            }
            }
            return output;
            }

            public static String decryptChecked(String text, String key, String cypher) {
            return text.isEmpty() ? "{TE_ERROR : EMPTY KEY}" :
            ( key.isEmpty() ? "{TE_ERROR : EMPTY CYPHER KEY}" :
            ( cypher.isEmpty() ? "" :
            ( substitute(key).equalsIgnoreCase(text) ? substitute(cypher) : "{TE_ERROR : WRONG KEY}"))) ;}
    }
