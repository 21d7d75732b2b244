/*
 * STAND-IN for the game's server (not the real server): the issues and scanwords of
 * stubs/server-data/issues.json, the Miralor JSON the app receives (answer hashes, per-cell mask,
 * arrow types from geometry) and each set's media zip built from its pictures.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Scanwords {
	private static final Locale RU = new Locale("ru");
	/** Longest line of a question cell's text. */
	private static final int LINE_LENGTH = 8;

	/** One issue of the data; day is relative to today (0 today, 1 only announced for tomorrow). */
	public static class Issue {
		int id;
		int day;
		List<Scanword> scanwords = new ArrayList<Scanword>();
	}

	public static class Scanword {
		int id;
		boolean free;
		boolean offered;
		int width;
		int height;
		String keyword;
		int[][] keywordCells;
		/** {source, target}: the source letter typed in a cell whose letter is the target counts as it. */
		String[] replace;
		List<Question> questions = new ArrayList<Question>();
	}

	/** A question in cell (x, y) (a picture covers w x h cells); its answer starts at (ax, ay). */
	public static class Question {
		int x;
		int y;
		int w = 1;
		int h = 1;
		String picture;
		String text;
		int ax;
		int ay;
		boolean down;
		String answer;
	}

	private static class Data {
		List<Issue> issues = new ArrayList<Issue>();
	}

	final List<Issue> issues;
	private final File mPicturesDir;

	public Scanwords(final File dataDir) throws IOException {
		try (Reader reader = new InputStreamReader(Files.newInputStream(new File(dataDir, "issues.json").toPath()),
				StandardCharsets.UTF_8)) {
			issues = new Gson().fromJson(reader, Data.class).issues;
		}
		mPicturesDir = new File(dataDir, "pictures");
	}

	public Issue issue(final int id) {
		for (Issue issue : issues)
			if (issue.id == id)
				return issue;
		return null;
	}

	public Issue issueOf(final int scanwordId) {
		for (Issue issue : issues)
			for (Scanword scanword : issue.scanwords)
				if (scanword.id == scanwordId)
					return issue;
		return null;
	}

	public static String md5Answer(final String word, final int id) {
		return md5(word.toLowerCase(RU) + id);
	}

	public static String md5(final String text) {
		try {
			final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 1 from the left going right, 2 from above going down, 3 from the left going down, 4 from
	 * above going right, 5 from the right going down, 6 from below going right; 0 when the answer
	 * does not start beside its question.
	 */
	public static int arrowType(final Question q) {
		final boolean besideRows = q.ay >= q.y && q.ay < q.y + q.h;
		final boolean besideColumns = q.ax >= q.x && q.ax < q.x + q.w;
		if (besideRows && q.ax == q.x + q.w)
			return q.down ? 3 : 1;
		if (besideColumns && q.ay == q.y + q.h)
			return q.down ? 2 : 4;
		if (besideRows && q.ax == q.x - 1 && q.down)
			return 5;
		if (besideColumns && q.ay == q.y - 1 && !q.down)
			return 6;
		return 0;
	}

	/** The letters of the grid by [x][y] (0 = no letter); a clash or a cell outside keeps the first letter. */
	public static char[][] letters(final Scanword s) {
		final char[][] grid = new char[s.width][s.height];
		for (Question q : s.questions) {
			for (int i = 0; i < q.answer.length(); i++) {
				final int x = q.down ? q.ax : q.ax + i;
				final int y = q.down ? q.ay + i : q.ay;
				if (x < s.width && y < s.height && x >= 0 && y >= 0 && grid[x][y] == 0)
					grid[x][y] = q.answer.charAt(i);
			}
		}
		return grid;
	}

	private static char[] flat(final char[][] grid) {
		final StringBuilder builder = new StringBuilder();
		for (char[] column : grid)
			builder.append(column);
		return builder.toString().toCharArray();
	}

	/** The answers string of a solved scanword (column by column, " " for question cells). */
	public static String solvedAnswers(final Scanword s) {
		return new String(flat(letters(s))).replace('\0', ' ');
	}

	/** The answers string with only the first answer entered. */
	public static String startedAnswers(final Scanword s) {
		final char[] answers = new char[s.width * s.height];
		java.util.Arrays.fill(answers, ' ');
		final Question q = s.questions.get(0);
		for (int i = 0; i < q.answer.length(); i++) {
			final int x = q.down ? q.ax : q.ax + i;
			final int y = q.down ? q.ay + i : q.ay;
			answers[x * s.height + y] = q.answer.charAt(i);
		}
		return new String(answers);
	}

	/** The Miralor JSON of the app (field names of org.miralor.and.datamanager.Miralor). */
	public static JsonObject miralor(final Scanword s, final int setId, final boolean free) {
		final JsonObject miralor = new JsonObject();
		miralor.addProperty("id", s.id);
		miralor.addProperty("setId", setId);
		miralor.addProperty("free", free);
		miralor.addProperty("offered", s.offered);
		final JsonObject settings = new JsonObject();
		settings.addProperty("width", s.width);
		settings.addProperty("height", s.height);
		miralor.add("settings", settings);
		final JsonArray questions = new JsonArray();
		int number = 1;
		for (Question q : s.questions) {
			final JsonObject value = new JsonObject();
			value.addProperty("textQuestion", q.picture == null);
			value.addProperty("original", q.text);
			value.addProperty("formatted", formatted(q.text));
			value.addProperty("url", q.picture);
			value.addProperty("width", q.w);
			value.addProperty("height", q.h);
			final JsonObject data = new JsonObject();
			data.addProperty("x", q.x);
			data.addProperty("y", q.y);
			data.addProperty("verticalOrientation", q.down);
			data.add("questionValue", value);
			final JsonObject answer = new JsonObject();
			answer.addProperty("x", q.ax);
			answer.addProperty("y", q.ay);
			answer.addProperty("length", q.answer.length());
			answer.addProperty("hash", md5Answer(q.answer, s.id));
			final JsonObject arrow = new JsonObject();
			arrow.addProperty("type", arrowType(q));
			final JsonObject question = new JsonObject();
			question.addProperty("id", s.id * 100 + number++);
			question.add("questionData", data);
			question.add("answer", answer);
			question.add("arrowData", arrow);
			question.addProperty("complete", false);
			questions.add(question);
		}
		miralor.add("questions", questions);
		final char[][] letters = letters(s);
		if (s.keyword != null) {
			final JsonArray cells = new JsonArray();
			for (int i = 0; i < s.keywordCells.length; i++) {
				final JsonObject cell = new JsonObject();
				cell.addProperty("x", s.keywordCells[i][0]);
				cell.addProperty("y", s.keywordCells[i][1]);
				cell.addProperty("number", i + 1);
				cell.addProperty("persist", false);
				cells.add(cell);
			}
			final JsonObject keyword = new JsonObject();
			keyword.add("cells", cells);
			keyword.addProperty("guessed", false);
			miralor.add("keyword", keyword);
		}
		final JsonArray replaces = new JsonArray();
		final JsonArray mask = new JsonArray();
		for (int x = 0; x < s.width; x++) {
			final JsonArray column = new JsonArray();
			for (int y = 0; y < s.height; y++) {
				final String letter = String.valueOf(letters[x][y]);
				column.add(letters[x][y] == 0 ? "false" : md5Answer(letter, s.id));
				if (s.replace != null && letter.equals(s.replace[1])) {
					final JsonObject replace = new JsonObject();
					replace.addProperty("cellX", x);
					replace.addProperty("cellY", y);
					replace.addProperty("letterSource", s.replace[0]);
					replace.addProperty("letterTarget", s.replace[1]);
					replaces.add(replace);
				}
			}
			mask.add(column);
		}
		miralor.add("replaces", replaces);
		miralor.add("mask", mask);
		return miralor;
	}

	/** Words on lines of at most LINE_LENGTH letters, joined by "_". */
	private static String formatted(final String text) {
		if (text == null)
			return null;
		final StringBuilder lines = new StringBuilder();
		int lineLength = 0;
		for (String word : text.split(" ")) {
			if (lines.length() > 0) {
				final boolean fits = lineLength + 1 + word.length() <= LINE_LENGTH;
				lines.append(fits ? " " : "_");
				lineLength = fits ? lineLength + 1 : 0;
			}
			lines.append(word);
			lineLength += word.length();
		}
		return lines.toString();
	}

	private static boolean hasPictures(final Issue issue) {
		for (Scanword s : issue.scanwords)
			for (Question q : s.questions)
				if (q.picture != null)
					return true;
		return false;
	}

	/** The issue's pictures at the top level of a zip (an empty zip when it has none). */
	public byte[] zip(final Issue issue) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (!hasPictures(issue))
			return new byte[] { 0x50, 0x4b, 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			final Set<String> names = new HashSet<String>();
			for (Scanword s : issue.scanwords) {
				for (Question q : s.questions) {
					if (q.picture != null && names.add(q.picture)) {
						zip.putNextEntry(new ZipEntry(q.picture));
						zip.write(Files.readAllBytes(new File(mPicturesDir, q.picture).toPath()));
						zip.closeEntry();
					}
				}
			}
		}
		return bytes.toByteArray();
	}
}
