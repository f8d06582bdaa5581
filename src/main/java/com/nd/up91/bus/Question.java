/*
 * Turns a question's JSON from the server into a body, options, an answer and a type code, and
 * keeps every parsed question in a static concurrent map keyed by question ID. For a question
 * collection, the content is split into child questions, and each entry of the answer array is
 * matched to the child at the same position. Options are the cells of an HTML table that ends the
 * content. getMistakeCategory answers from cached folders only, so it depends on MistakeCategory
 * having loaded them.
 */
package com.nd.up91.bus;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.nd.up91.bus.Protocol.Fields;

/**
 * 问题业务对象。
 * 
 */
public class Question {
	/**
	 * @category 题型常量。
	 */
	public static final int SINGLE_OPTION = 10;
	public static final int MULTI_OPTION = 15;
	public static final int QUESTION_COLLECTION = 40;
	/**
	 * These two private codes are used only by isSubjective.
	 */
	private static final int SUBJECTIVE = 30;
	private static final int FILL_BLANK = 20;
	public static final int YES_NO = 70;

	/**
	 * @category signals.
	 */
	public static final String QUESTION = "Question";

	/**
	 * @category Properties.
	 */
	private int id;
	/**
	 * Stays SINGLE_OPTION unless from() overwrites it. A missing TypeCode gives 0 there.
	 */
	private int type = SINGLE_OPTION;
	private String knowledgeCodes;
	private String body;
	private String[] options;
	private String answer;
	private String reason;

	private List<Question> children;

	public int getId() {
		return id;
	}

	public String getKnowledgeCodes() {
		return knowledgeCodes;
	}

	public String getBody() {
		return body;
	}

	public String[] getOptions() {
		return options;
	}

	public String getAnswer() {
		return answer;
	}

	public String getReason() {
		return reason;
	}

	public int getType() {
		return type;
	}

	public List<Question> getChildren() {
		return children;
	}

	/**
	 * @return 是否主观题。
	 */
	public boolean isSubjective() {
		return (getType() == FILL_BLANK || getType() == SUBJECTIVE);
	}

	public int getMistakeCategory() {
		boolean inFav, inErr;
		int ret = MistakeCategory.UNCLASSIFIED;
		// With a null app and fromCacheOnly true, only cached folders are consulted. If none are
		// loaded, the result is UNCLASSIFIED. FAVOUR is checked first, so a question in both
		// folders reports FAVOUR.
		MistakeCategory fav = MistakeCategory.load(null,
				MistakeCategory.FAVOUR, true);
		inFav = fav != null && fav.contains(id);
		if (inFav) {
			ret = MistakeCategory.FAVOUR;
		} else {
			MistakeCategory err = MistakeCategory.load(null,
					MistakeCategory.ERROR, true);
			inErr = err != null && err.contains(id);
			if (inErr) {
				ret = MistakeCategory.ERROR;
			}
		}
		return ret;
	}

	/**
	 * 缓存用的成员字段。
	 * 
	 * @category static
	 */
	static Object syncObj = new Object();
	/**
	 * Never cleared by the code here. Only questions that parsed are stored, so a failure is
	 * retried on the next call.
	 */
	public static Map<Integer, Question> cache = new ConcurrentHashMap<Integer, Question>();

	/**
	 * 加载指定的问题ID。
	 * 
	 * @param app
	 *            全局对象。
	 * @param qid
	 *            问题ID。
	 * @return 问题。
	 */
	public static Question load(UPApp app, int qid) {
		// The first check runs without the lock for speed, and the second inside it stops two
		// threads from fetching the same question. The cache is a concurrent map, so the unlocked
		// read is safe while another thread writes.
		if (cache.containsKey(qid))
			return cache.get(qid);
		synchronized (syncObj) {
			if (cache.containsKey(qid))
				return cache.get(qid);
			try {
				JSONObject params = new JSONObject();
				params.put(Fields.COURSE_ID, "" + Course.getCurrentCourseID());
				params.put(Fields.QUESTION_ID, qid);
				String result = app.getServer().doCommand(
						Protocol.Commands.GET_QUESTION_CONTENT, params);

				if (!TextUtils.isEmpty(result)) {
					JSONObject rObj = new JSONObject(result);
					Question q = from(rObj);
					if (q != null)
						cache.put(qid, q);
					return q;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	public static Question from(JSONObject obj) {
		Question question = null;
		try {
			question = new Question();
			question.id = obj.optInt("Id");
			question.knowledgeCodes = obj
					.optString("AllKnowledgeCatalogCodes");
			// The type structure is a JSON string nested inside the object and parsed on its own.
			// If it is missing, "" makes the parse throw, and the whole question becomes null.
			String qtStr = obj.optString("QuestionTypeStructure");
			JSONObject qt = new JSONObject(qtStr);
			question.type = qt.optInt("TypeCode");
			question.reason = obj.optString("Explanation");

			String content = obj.optString("Content");
			// This must run before the answers are read, because for a collection it builds the
			// children list that the loop below indexes.
			matchContent(question, content, question.type);

			String answersStr = obj.optString("Structure");
			// Structure is another embedded JSON string. Entry i goes to child i, so more entries
			// than children makes get(i) throw and the question null.
			JSONArray answers = new JSONArray(answersStr);
			boolean isMultiOption;
			if (question.type == QUESTION_COLLECTION) {
				for (int i = 0; i < answers.length(); i++) {

					Question sq = question.children.get(i);
					JSONObject answer = answers.getJSONObject(i);
					sq.answer = answer.getString("Answer");
					isMultiOption = answer.getBoolean("MultipleChoice");
					// A true multiple-choice flag turns SINGLE_OPTION into MULTI_OPTION. Here the
					// flag must be a real boolean.
					if (isMultiOption && sq.type == SINGLE_OPTION) {
						sq.type = MULTI_OPTION;
					} else if (sq.type == YES_NO) {
						// Yes/no questions get two fixed option labels. An answer equal to the
						// first label becomes "A", and any other answer becomes "B".
						sq.options = new String[2];
						sq.options[0] = "对";
						sq.options[1] = "错";
						if (sq.getAnswer().equals("对")) {
							sq.answer = "A";
						} else {
							sq.answer = "B";
						}
					}
				}
			} else {
				JSONObject answer = answers.getJSONObject(0);
				question.answer = answer.getString("Answer");
				try {
					// The flag may arrive as a boolean or a number. 1 counts as true and any other
					// number as false. A missing key throws out to the outer catch.
					isMultiOption = answer.getBoolean("MultipleChoice");
				} catch (JSONException ex) {
					isMultiOption = (answer.getInt("MultipleChoice") == 1);
				}
				if (isMultiOption && question.type == SINGLE_OPTION) {
					question.type = MULTI_OPTION;
				} else if (question.type == YES_NO) {
					question.options = new String[2];
					question.options[0] = "对";
					question.options[1] = "错";
					if (question.getAnswer().equals("对")) {
						question.answer = "A";
					} else {
						question.answer = "B";
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			question = null;
		}
		return question;
	}

	private static void matchContent(Question question, String content, int type) {

		// 如果是题干，则将题干和选项分离
		if (type == QUESTION_COLLECTION) {
			question.children = new ArrayList<Question>();
			// Matches each sub-question marker: digits, a full-width closing bracket, punctuation
			// or spaces, then two characters in brackets. For example, "stem 1）. (ab)first 2）.
			// (ab)second" gives ids ["1","2"] and parts ["stem ","first","second"].
			Pattern p = Pattern
					.compile("(\\d+)）[\\.,．, ]+[（,\\(]..[）,\\)]");
			Matcher m = p.matcher(content);
			List<String> ids = new ArrayList<String>();
			while (m.find()) {
				ids.add(m.group(1));
			}
			String[] parts = p.split(content);
			// The text before the first marker is the shared stem. The placeholder token is
			// stripped from it.
			question.body = parts[0].replace("{题号}", "");
			List<String> subQuestions = new ArrayList<String>();
			for (int i = 1; i < parts.length; i++) {
				// ids.get(i - 1) pairs part i with the marker before it. In the example, the
				// children's text becomes "1、first" and "2、second".
				subQuestions.add(ids.get(i - 1) + "、" + parts[i]);
			}
			// The match must cover the whole string. The greedy first group splits at the last
			// "<br/><table". Without DOTALL, a newline anywhere makes the match fail, so that text
			// is kept whole as the body with no options.
			p = Pattern.compile("^(.+)<br/>(<table.+</table>)");
			for (String subQuestion : subQuestions) {
				Question sq = new Question();
				question.children.add(sq);
				m = p.matcher(subQuestion);
				if (m.matches()) {
					sq.body = m.group(1);
					String options = m.group(2);
					matchOptions(options, sq);
				} else {
					// When a sub-question has no options table, its own text is the whole body.
					sq.body = subQuestion.replace("{题号}", "");
					sq.options = new String[] {};
				}
			}
		} else {
			Pattern p = Pattern.compile("^(.+)<br/>(<table.+</table>)");
			Matcher m = p.matcher(content);
			if (m.matches()) {
				question.body = m.group(1).replace("{题号}", "");
				String options = m.group(2);
				matchOptions(options, question);
			} else {
				question.body = content.replace("{题号}", "");
				question.options = new String[] {};
			}
		}
	}

	private static void matchOptions(String options, Question qs) {
		Pattern p;
		Matcher m;
		// The reluctant groups take each cell's inner text in order. For example, "<td>A.
		// x</td><td class=c>B. y</td>" gives ["A. x","B. y"].
		p = Pattern.compile("<td.*?>(.*?)</td>");
		m = p.matcher(options);
		List<String> ops = new ArrayList<String>();
		while (m.find()) {
			ops.add(m.group(1));
		}
		// A table with no cells gives an empty options array, not null.
		qs.options = new String[ops.size()];
		for (int i = 0; i < ops.size(); i++) {
			qs.options[i] = ops.get(i);
		}
	}

}
