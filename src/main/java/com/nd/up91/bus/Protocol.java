/*
 * Holds the request parameter names and the relative endpoint paths that the business objects pass
 * to the server's doCommand. Fields has the JSON keys put into request parameters, and Commands
 * has the paths for each operation. The nested classes are inner and non-static, but their members
 * are static constants, so callers read them as Protocol.Fields.X without an instance. Keys are
 * plain strings, so their exact spelling and case is what gets sent.
 */
package com.nd.up91.bus;

/**
 * 通讯协议的字段以及数据封装的基础类，
 * 字段定义和通讯接口放在这里，提供给有需要的地方作为常量使用。
 * 
 */
public class Protocol {

	/**
	 * 字段名。
	 * 
	 */
	public class Fields {
		/**
		 * @category 基础字段。
		 */
		public final static String COURSE_ID = "courseid";
		/**
		 * Filled from the current user's ID in MistakeCategory and Packet.open.
		 */
		public final static String USER_ID = "userid";
		/**
		 * Paired with DEFAULT_PAGESIZE when a folder's question IDs are requested.
		 */
		public final static String PAGE_SIZE = "pagesize";
		public final static String PROVINCE = "province";

		/**
		 * 测试字段
		 * 
		 * @category Test Fields
		 */
		public final static String EXCLUDE_USER_ID = "excludeuserid";
		/**
		 * The "test" heading covers the keys down to PACKET_ID, yet ERROR_TYPE, QUESTION_ID,
		 * USER_ORIGIN and PACKET_ID are sent by the loaders in normal requests.
		 */
		public final static String DEPTH = "leveldeep";
		public final static String OAUTH_CALLBACK = "oauth_callback";
		public final static String RESOURCE_TYPE = "resourcetype";
		public final static String EXTEND = "extend";
		public final static String USER_NAME = "username";
		public final static String EMAIL = "email";
		public final static String NICK_NAME = "nickname";
		public final static String PASSWORD = "password";
		public final static String CHECK_CODE = "checkcode";
		public final static String CATALOGID = "catalogId";
		public final static String KNOWLEDGE_CATALOG_CODE = "knowledgecatalogcode";
		public final static String TYPEID = "typeId";
		/**
		 * Carries a folder ID such as ERROR (20) or FAVOUR (50) when a folder's question IDs are
		 * requested.
		 */
		public final static String ERROR_TYPE = "errortype";
		/**
		 * Sent with COURSE_ID when Question.load fetches a question's content.
		 */
		public final static String QUESTION_ID = "questionid";
		public final static String SUBJECT_CODE = "subjectcode";
		public final static String KNOWLEDGE_CODES = "knowledgecodes";
		/**
		 * Filled from the config's ORIGIN value by Notification.load, Packet.load and Packet.open.
		 */
		public final static String USER_ORIGIN = "userorigin";
		/**
		 * Unlike most keys this one is camel-case. It carries the configured packet ID, or the ID
		 * passed to Packet.open.
		 */
		public final static String PACKET_ID = "packetId";

		public final static String NOTE = "note";
		public final static String ENTER = "enter";
		public final static String EXERCISE_MODE = "exerciseMode";
		public final static String ANSWER = "answer";
		/**
		 * This and NOTE_MAXCOUNT differ only in case, so they are separate keys and not
		 * interchangeable.
		 */
		public final static String MAXCOUNT = "maxCount";
		public final static String NOTE_MAXCOUNT = "maxcount";
		public final static String CONTENT = "content";
		public final static String ANSWER_SOURCE = "answerSource";
		public final static String BANK = "bank";
		public final static String RESULT = "result";
		public final static String COST_TIME = "costtime";
		/**
		 * With PAGE_SIZE, asks for up to 9999 items so that a folder's IDs come back in a single
		 * page.
		 */
		public final static int DEFAULT_PAGESIZE = 9999;
		/**
		 * A count rather than a key, kept beside the keys.
		 */
		public final static int NOTE_SIZE = 20;
	}

	/**
	 * 通讯接口地址。
	 * 
	 */
	public class Commands {
		/**
		 * 根据知识目录，获取问题列表。
		 */
		public final static String GET_QUESTION_LIST = "/Handler/ApiHandler.ashx?action=question-get-by-knowledgecatalog";
		/**
		 * 根据题目的ID，获取题目的详细内容。
		 */
		public final static String GET_QUESTION_CONTENT = "/Handler/ApiHandler.ashx?action=question-get";
		/**
		 * 注册用户。
		 */
		public final static String REGISTER = "/Handler/PublicHandler.ashx?action=register";
		/**
		 * 根据课程ID，获取考点列表。
		 */
		public final static String GET_CATEGORY_LIST = "/Handler/ApiHandler.ashx?action=course-subjects";
		/**
		 * 根据课程ID和考点code，获取知识目录列表。
		 */
		public final static String GET_KNOWLEDGE_CATALOG = "/Handler/ApiHandler.ashx?action=course-knowledgecatalog";
		/**
		 * 获取课程的题型。
		 */
		public final static String GET_QUESTION_TYPE = "/Handler/ApiHandler.ashx?action=course-question-types";
		/**
		 * 查询课程是否已开通。
		 */
		public final static String IS_OPEN_COURSE = "/Handler/ApiHandler.ashx?action=course-is-opened";
		/**
		 * 根据课程的代码（注册码），开通指定的课程ID。
		 */
		public final static String OPEN_COURSE = "/Handler/ApiHandler.ashx?action=course-open";
		/**
		 * 退出登录。
		 */
		public final static String LOGOUT = "/Handler/ApiHandler.ashx?action=logout";
		/**
		 * 根据用户ID，获取包含的已开通课程。
		 */
		public final static String GET_COURSE_OPEN = "/Handler/ApiHandler.ashx?action=course-list-myopen";
		/**
		 * 根据课程ID、用户ID以及异常类型，获取异常的题目的列表。
		 */
		public final static String GET_MISTAKE_QUESTION_LIST = "/Handler/ApiHandler.ashx?action=question-id-by-mistake-types";
		/**
		 * 根据课程ID和用户ID，获取异常项的列表。
		 */
		public final static String GET_MISTAKE_CATEGORY_LIST = "/Handler/ApiHandler.ashx?action=mistake-types";
		/**
		 * 保存或删除异常。
		 */
		public final static String SAVE_MISTAKE = "/Handler/ApiHandler.ashx?action=mistake-type-set";
		/**
		 * 获取指定课程包的课程列表
		 */
		public final static String GET_PACKET_DETAIL = "/Handler/ApiHandler.ashx?action=coursepacket-detail";
		/**
		 * 开通指定的课程包
		 */
		public final static String OPEN_PACKET = "/Handler/ApiHandler.ashx?action=coursepacket-open";

		/**
		 * 服务器答题上传方法。
		 */
		public final static String SAVE_ANSWER = "/Handler/ApiHandler.ashx?action=answer-save";

		/**
		 * 获取错题记录和错题信息的方法。
		 */
		public final static String GET_ANSWER = "/Handler/ApiHandler.ashx?action=mistake-get-with-log";

		/**
		 * 根据课程id和试题id获得我的笔记。
		 */
		public final static String GET_MY_NOTE = "/Handler/ApiHandler.ashx?action=note-get-mine";
		/**
		 * 保存我的笔记。
		 */
		public final static String POST_MY_NOTE = "/Handler/ApiHandler.ashx?action=note-save";
		/**
		 * 获取他人笔记。
		 */
		public final static String GET_OTHERS_NOTE = "/Handler/ApiHandler.ashx?action=note-get";

		/**
		 * 获取通知
		 */
		public final static String GET_NOTIFICATION = "/Handler/PublicHandler.ashx?action=getNotice";
		/**
		 * 意见反馈
		 */
		public static final String POST_ADVICE = "/Handler/PublicHandler.ashx?action=suggest";
		/**
		 * 举报
		 */
		public final static String REPORT = "/Handler/ApiHandler.ashx?action=report";
	}
}
