/*
 * Stand-in for the native phonetic / shape lookup engine com.zenvetia.skb.JNISDK_SKB that the
 * Zhuyin, Cangjie, Quick Cangjie and Pinyin keyboards call (no published source; written from its
 * callers). It reads the table it is connected to: the plain UTF-8 text that Manager copies from
 * res/raw (ppb5zy, pphkcj, pphkqk, ppgbpy) to dataDir/<name>.bin. The table's "@key" lines give
 * the key order (key index = position + 1, status position = position), the other lines a code
 * and its characters. Candidates for the typed keys are the characters of the exact code, then
 * of the longer codes that start with them, in table order; status says which keys can still
 * follow. A character chosen with UpdateAIRecord comes first for the same keys from then on.
 */
package com.zenvetia.skb;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

public final class JNISDK_SKB {
	/** Key characters in engine order; key index = position + 1. Null while disconnected. */
	private static String[] sKeys;
	/** Codes of the table lines, as key indices. */
	private static char[][] sCodes;
	/** Characters of the table lines, best first. */
	private static String[] sChars;
	/** Path of the connected table; learning is kept per table. */
	private static String sTablePath;
	/** Table path -> typed key indices -> chosen characters, latest first. */
	private static final HashMap<String, HashMap<String, LinkedList<Character>>> sLearned = new HashMap<String, HashMap<String, LinkedList<Character>>>();

	private JNISDK_SKB() {
	}

	/**
	 * Connects the table at dictPath (bytes of the path, without a terminator). The AI file is not
	 * read: learning is kept in memory. Returns 0, or -1 when the table cannot be read (the engine
	 * then stays disconnected).
	 */
	public static int SkbConnect(byte[] dictPath, byte[] aiPath) {
		SkbDisconnect();
		if (dictPath == null) {
			return -1;
		}
		String path = toPath(dictPath);
		List<String> keys = new ArrayList<String>();
		List<char[]> codes = new ArrayList<char[]>();
		List<String> chars = new ArrayList<String>();
		HashMap<String, Character> symbolIndex = new HashMap<String, Character>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] parts = line.split("\\s+");
				if (parts[0].equals("@key")) {
					if (parts.length < 3) {
						continue;
					}
					keys.add(parts[1].equals("SPACE") ? " " : parts[1]);
					symbolIndex.put(parts[2], (char) keys.size());
					continue;
				}
				if (parts.length < 2) {
					continue;
				}
				char[] code = toCode(parts[0], symbolIndex);
				if (code == null) {
					continue;
				}
				codes.add(code);
				chars.add(parts[1]);
			}
		} catch (Exception e) {
			return -1;
		}
		if (keys.isEmpty()) {
			return -1;
		}
		sKeys = keys.toArray(new String[keys.size()]);
		sCodes = codes.toArray(new char[codes.size()][]);
		sChars = chars.toArray(new String[chars.size()]);
		sTablePath = path;
		return 0;
	}

	/** Closes the connection; harmless when nothing is connected. Returns 0. */
	public static int SkbDisconnect() {
		sKeys = null;
		sCodes = null;
		sChars = null;
		sTablePath = null;
		return 0;
	}

	/**
	 * Returns the engine index of a key: 1 + its position in the connected table's key order
	 * (letters come in upper case), or 0 for an unknown key or when nothing is connected.
	 */
	public static int SkbGetKeyIndex(char key) {
		if (sKeys == null) {
			return 0;
		}
		String k = String.valueOf(key);
		for (int i = 0; i < sKeys.length; i++) {
			if (sKeys[i].equals(k)) {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * Looks up the typed keys (keyIdx up to its first 0 or its end). Writes the candidates to cand
	 * as UTF-16 chars followed by a 0, and for every key position of the table writes 1 to status
	 * when that key can follow the typed keys, else 0. Returns the number of chars written, or 0
	 * for no result (status is then left as it was).
	 */
	public static int SkbGetResult(char[] keyIdx, char[] cand, char[] status) {
		if (sKeys == null || keyIdx == null || cand == null || cand.length == 0) {
			return 0;
		}
		int typed = 0;
		while (typed < keyIdx.length && keyIdx[typed] != 0) {
			typed++;
		}
		if (typed == 0) {
			return 0;
		}
		LinkedHashSet<String> exact = new LinkedHashSet<String>();
		LinkedHashSet<String> longer = new LinkedHashSet<String>();
		boolean[] follows = new boolean[sKeys.length];
		for (int i = 0; i < sCodes.length; i++) {
			char[] code = sCodes[i];
			if (!startsWith(code, keyIdx, typed)) {
				continue;
			}
			if (code.length == typed) {
				addCodePoints(exact, sChars[i]);
			} else {
				addCodePoints(longer, sChars[i]);
				follows[code[typed] - 1] = true;
			}
		}
		LinkedHashSet<String> all = new LinkedHashSet<String>(exact);
		all.addAll(longer);
		if (all.isEmpty()) {
			return 0;
		}
		List<String> ordered = new ArrayList<String>();
		LinkedList<Character> learned = learnedFor(new String(keyIdx, 0, typed), false);
		if (learned != null) {
			for (Character c : learned) {
				for (String s : all) {
					if (s.charAt(0) == c && !ordered.contains(s)) {
						ordered.add(s);
					}
				}
			}
		}
		for (String s : all) {
			if (!ordered.contains(s)) {
				ordered.add(s);
			}
		}
		int n = 0;
		for (String s : ordered) {
			if (n + s.length() > cand.length - 1) {
				break;
			}
			s.getChars(0, s.length(), cand, n);
			n += s.length();
		}
		cand[n] = 0;
		if (n == 0) {
			return 0;
		}
		if (status != null) {
			for (int i = 0; i < follows.length && i < status.length; i++) {
				status[i] = follows[i] ? (char) 1 : (char) 0;
			}
		}
		return n;
	}

	/**
	 * Learns that chosen (a candidate, or the first char of one) was picked for the typed keys in
	 * keyIdx: the same keys give it first from now on. Returns 0, or -1 when nothing is connected
	 * or no key is given.
	 */
	public static int UpdateAIRecord(char chosen, char[] keyIdx) {
		if (sKeys == null || keyIdx == null) {
			return -1;
		}
		int typed = 0;
		while (typed < keyIdx.length && keyIdx[typed] != 0) {
			typed++;
		}
		if (typed == 0) {
			return -1;
		}
		LinkedList<Character> learned = learnedFor(new String(keyIdx, 0, typed), true);
		learned.remove(Character.valueOf(chosen));
		learned.addFirst(chosen);
		return 0;
	}

	private static LinkedList<Character> learnedFor(String typed, boolean create) {
		HashMap<String, LinkedList<Character>> table = sLearned.get(sTablePath);
		if (table == null) {
			if (!create) {
				return null;
			}
			table = new HashMap<String, LinkedList<Character>>();
			sLearned.put(sTablePath, table);
		}
		LinkedList<Character> learned = table.get(typed);
		if (learned == null && create) {
			learned = new LinkedList<Character>();
			table.put(typed, learned);
		}
		return learned;
	}

	private static boolean startsWith(char[] code, char[] keyIdx, int typed) {
		if (code.length < typed) {
			return false;
		}
		for (int i = 0; i < typed; i++) {
			if (code[i] != keyIdx[i]) {
				return false;
			}
		}
		return true;
	}

	private static void addCodePoints(LinkedHashSet<String> to, String chars) {
		for (int i = 0; i < chars.length(); ) {
			int cp = chars.codePointAt(i);
			to.add(new String(Character.toChars(cp)));
			i += Character.charCount(cp);
		}
	}

	/** Code written with the table's symbols -> key indices, or null if a symbol is unknown. */
	private static char[] toCode(String written, HashMap<String, Character> symbolIndex) {
		List<Character> code = new ArrayList<Character>();
		for (int i = 0; i < written.length(); ) {
			int cp = written.codePointAt(i);
			Character index = symbolIndex.get(new String(Character.toChars(cp)));
			if (index == null) {
				return null;
			}
			code.add(index);
			i += Character.charCount(cp);
		}
		char[] result = new char[code.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = code.get(i);
		}
		return result;
	}

	private static String toPath(byte[] path) {
		int len = 0;
		while (len < path.length && path[len] != 0) {
			len++;
		}
		return new String(path, 0, len, StandardCharsets.UTF_8);
	}
}
