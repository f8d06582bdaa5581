/*
 * Builds the HTML page a WebView shows for one question: a stylesheet link, the shared script, the
 * question text, its options and a hidden block with the answer and explanation. createHtml
 * assembles the page from top to bottom by calling the append helpers in order. appendQuestion
 * wraps a question's body and options in a div, and for a collection question it recurses into
 * each child. Each option div gets an id of the form "<question index>_<letter>" and onclick
 * handlers that call functions in the bundled script, so the id scheme must match what
 * WebViewInput parses back.
 */
package com.nd.up91.html;

import android.text.TextUtils;

import com.nd.up91.bus.Question;

public class HtmlBuilder {
	public static final String BG = "file:///android_asset/bg.jpg";
	public static final String BG_OPTION = "file:///android_asset/bg_option.png";
	public static final String BG_QUESTION = "file:///android_asset/bg_question.png";
	public static final String ICON_ANSWER = "file:///android_asset/answer.png";
	public static final String ICON_CORRECT = "file:///android_asset/icon_correct.png";
	public static final String ICON_INCORRECT = "file:///android_asset/icon_incorrect.png";
	public static final String CHECK_BOX1 = "file:///android_asset/check_box1.png";
	public static final String CHECK_BOX2 = "file:///android_asset/check_box2.png";
	public static final String RADIO_BOX1 = "file:///android_asset/radio_button1.png";
	public static final String RADIO_BOX2 = "file:///android_asset/radio_button2.png";
	public static final String JS_LOCATION = "file:///android_asset/js.js";
	public static final String NORMAL_CSS = "file:///android_asset/style.css";
	public static final String NIGHT_CSS = "file:///android_asset/style_night.css";
	
	private Question question;
    /**
     * The empty string means the page has not been built yet; getHtml fills it once.
     */
    private String html = "";
    
    public HtmlBuilder(Question question) {
        this.question = question;
    }
    
    protected Question getQuestions() {
        return question;
    }
    
    /**
     * Builds the page on the first call only. Later calls return the cached page whatever
     * nightMode they pass, so the first mode chosen sticks.
     */
    public String getHtml(boolean nightMode) {
        if (html.equals(""))
        	html = createHtml(nightMode);
        return html;
    }
    
    protected String createHtml(boolean nightMode) {
        StringBuilder sb = new StringBuilder();
        sb.append("<! DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
        sb.append("<html>\r\n");
        sb.append("<head>\r\n");
        appendCss(sb, nightMode);
        appendScript(sb);
        sb.append("</head>\r\n");
        sb.append("<body style=\"margin:0px;\">\r\n");
        sb.append("<div style=\"position:absolute; width:100%;\">\r\n");
        // Starts hidden, with an image that has no source; nothing here sets one.
        sb.append("<div id=\"floatControl\" class=\"float1\" style=\"display:none\">");
        sb.append("<img />");
        sb.append("</div>\r\n");
        // Passes the top-level question, so the ids of its own options start with 0.
        appendQuestion(sb, question);
        appendReason(sb);
        // Closes the absolutely positioned wrapper opened after the body tag.
        endDiv(sb);
        sb.append("</body>\r\n");
        sb.append("</html>\r\n");
        return sb.toString();
    }
    
    protected void appendQuestion(StringBuilder sb, Question question) {
    	beginDiv(sb);
    	appendQuestionBody(sb, question);
        appendOption(sb, question);
        endDiv(sb);
    }
    
    protected void appendScript(StringBuilder sb) {
    	sb.append("<script type=\"text/javascript\" src=\"");
    	sb.append(JS_LOCATION);
    	// The onload handler calls the page's loaded() function once js.js has finished loading.
    	sb.append("\" onload=\"loaded()\">\r\n");
    	sb.append("</script>\r\n");
    }
    
    protected void appendCss(StringBuilder sb, boolean nightMode) {
    	sb.append("<link rel=\"stylesheet\" href=\"");
    	sb.append(nightMode ? NIGHT_CSS : NORMAL_CSS);
    	sb.append("\" type=\"text/css\" />\r\n");
    }
    
    protected void appendQuestionBody(StringBuilder sb, Question question) {
    	sb.append("<div class=\"question\">");
    	sb.append("<div style=\"padding:10px;\">");
    	// The body is inserted as raw HTML, so any markup in it renders rather than showing as
    	// text.
    	sb.append(question.getBody());
    	endDiv(sb);
    	endDiv(sb);
        

        // question collection: render each sub-question
        if (question.getType() == Question.QUESTION_COLLECTION) {
            // Each child gets its own nested div with its body and options. appendOption then
            // skips the top question, which has no options of its own.
            for (Question subQuestion : question.getChildren()) {
                appendQuestion(sb, subQuestion);
            }
        }
    }
    
    protected void appendOption(StringBuilder sb, Question question) {
        // Collections have no options of their own; their children's options were already emitted
        // through appendQuestionBody.
        if (question.getType() == Question.QUESTION_COLLECTION)
            return;
        
        for (int i = 0; i < question.getOptions().length; i++) {
        	String id;
        	
        	// The top question always uses index 0, and a child uses its position in the top
        	// question's children list. Example: the second option of the third child gets the id
        	// "2_B".
        	if (question.equals(this.question)) {
        		id = "0" + "_" + ((char)('A' + i));
        	}
        	else {
	        	int index = this.question.getChildren().indexOf(question);
	            id = String.valueOf(index) + "_" + ((char)('A' + i));
        	}
        	
            // multiple choice, rendered with check boxes
            if (question.getType() == Question.MULTI_OPTION) {
            	sb.append(String.format("<div id=\"%1$s\" class=\"option\" onclick=\"check(this);\">", id));
            	sb.append("<div style=\"padding:10px;\">");            	
            	sb.append(String.format("<img src=\"%1$s\" alt=\"option\" />", CHECK_BOX1));
            }
            else {
            	// Only a standalone single-choice question submits on tap. Radio options inside a
            	// collection just record the pick, and submission waits for an explicit submit.
            	if (question.equals(this.question))
            		sb.append(String.format("<div id=\"%1$s\" class=\"option\" onclick=\"check_radio(this);submit();\">", id));
            	else
            		sb.append(String.format("<div id=\"%1$s\" class=\"option\" onclick=\"check_radio(this);\">", id));
            	sb.append("<div style=\"padding:10px;\">");
            	sb.append(String.format("<img src=\"%1$s\" alt=\"option\" />", RADIO_BOX1));
            }
            // The for attribute points at the enclosing option div's id.
            sb.append(String.format("<label style=\"margin-left:5px;\" for=\"%1$s\">", id));
            sb.append(String.format("%1$s", question.getOptions()[i]));
            sb.append("</label></div>\r\n");
            endDiv(sb);
        }
    }
    
    protected void appendReason(StringBuilder sb) {
        // Starts hidden; WebViewProcess reveals it by calling the page's showReason().
        sb.append("<div id=\"reason\" style=\"display:none; margin:10px;\">\r\n");
        
        sb.append("<img src=\"");
        sb.append(ICON_ANSWER);
        sb.append("\" >");
        
        // Subjective questions print the reference answer under the answer label and add the
        // explanation only when one exists. Objective questions always print the explanation
        // label, followed by a placeholder saying the explanation is still to come when none is
        // set.
        if (question.isSubjective()) {
            sb.append("答案：");
            sb.append(question.getAnswer());
            sb.append("<br/>");
            
            if (!TextUtils.isEmpty(question.getReason())) {
	            sb.append("题目详解：");
	            sb.append(question.getReason());
            }
        } else {
            sb.append("题目详解：");
            if (!TextUtils.isEmpty(question.getReason()))
            	sb.append(question.getReason());
            else
            	sb.append("(详解待补充)");
        }
        
        // Adds extra blank lines below subjective answers.
        if (question.isSubjective())
        	sb.append("<br /><br /><br />");
        endDiv(sb);
    }
    
    protected void beginDiv(StringBuilder sb) {
    	sb.append("<div>\r\n");
    }
    
    protected void endDiv(StringBuilder sb) {
    	sb.append("</div>\r\n");
    }
}
