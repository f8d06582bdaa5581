/*
 * Uploads answers and mistake categories in the background through one shared queue. push adds a
 * Choice or a Question and calls start, which launches an AsyncTask only when no live task will
 * pick the item up. The task polls items until the queue is empty, posting each one until it
 * succeeds or three replies fail. An item that still fails is put back at the tail and the task
 * stops, so it is retried on the next push.
 */
package com.nd.up91.bus;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.model.Verb;

public class ChoicePostQueue {
	private UPApp app;
	private static ChoicePostQueue queueInstance;
	private Queue<Object> queue;
	private PostQuestionOrChoiceTask task;
	
	private ChoicePostQueue(UPApp app){
		this.app = app;
		queue = new ConcurrentLinkedQueue<Object>();
		task = new PostQuestionOrChoiceTask();
	}
	
	/**
	 * The first caller's app is kept; later calls return the same instance whatever app they pass.
	 */
	public static ChoicePostQueue getInstance(UPApp app){
		if(queueInstance == null){
			queueInstance = new ChoicePostQueue(app);
		}
		return queueInstance;
	}
	
	public void push(Choice c){
		queue.add(c);
		start();
	}
	
	public void push(Question q){
		queue.add(q);
		start();
	}
	
	/**
	 * A new task is started only when none is running or the running one takes no more items; a
	 * running task drains anything pushed while it runs.
	 */
	private synchronized void start(){
		// finishing covers the window after the task has polled null but before its status leaves
		// RUNNING; without it, an item pushed then would sit in the queue until the next push.
		if(task.getStatus() != AsyncTask.Status.RUNNING || task.finishing){
			task = new PostQuestionOrChoiceTask();
			task.execute();
		}
	}

	private boolean contains(Object obj){
		for(Object o:queue)
			if(o.equals(obj))
				return true;
		return false;
	}
	
	class PostQuestionOrChoiceTask extends AsyncTask<Object, Integer, Object>{

		private int error = 0;
		private final int MAXERRORCOUNT = 3;
		/** Set, under the queue's lock, once the loop has found the queue empty or given an item back. */
		private boolean finishing;
		@Override
		protected Object doInBackground(Object... params) {
			// Loops until the queue is empty; an item that fails all attempts is re-queued at the
			// end and the task ends, so the next push tries it again.
			while(true){
				Object obj;
				synchronized (ChoicePostQueue.this) {
					obj = queue.poll();
					finishing = obj == null;
				}
				if(obj == null)
					break;
				// If an equal item is still queued, this one is dropped and the later copy is
				// posted instead.
				if(contains(obj)) // 避免队列内部存在相同对象(第一次提交答案失败，第二次提交答案成功)
					continue;
				
				if(obj instanceof Choice){
					if(!postChoice((Choice) obj)) {
						giveBack(obj);
						break;
					}
				}else if(obj instanceof Question){
					if(!postQuestion((Question) obj)) {
						giveBack(obj);
						break;
					}
				}
			}
			return null;
		}

		private void giveBack(Object obj) {
			synchronized (ChoicePostQueue.this) {
				queue.add(obj);
				finishing = true;
			}
		}
		
		private boolean postQuestion(Question question){
			// error is reset per item, so each item gets its own three attempts; a reply other
			// than exactly "{}" counts as one failure.
			error = 0;
			while (true) {
				try {
					JSONObject jobj = new JSONObject();
					jobj.put("userid", app.getCurrentUser().getUserID());
					jobj.put("courseid", "" + Course.getCurrentCourseID());
					jobj.put("questionid", question.getId());
					jobj.put("errortype", question.getMistakeCategory());
					String response = app.getServer().doCommand(
							Verb.POST,
							"/Handler/ApiHandler.ashx?action=mistake-type-set",
							jobj);
					if (!TextUtils.isEmpty(response)) {
						if (response.equals("{}"))
							return true;
					}
					error++;
					if (error >= MAXERRORCOUNT)
						return false;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		private boolean postChoice(Choice choice) {
			error = 0;
			while (true) {
				try {
					JSONObject jobj = new JSONObject();
					
					jobj.put("userorigin", app.getConfig().ORIGIN);
					jobj.put("courseid", "" + Course.getCurrentCourseID());
					jobj.put("questionid", choice.getQuestion().getId());
                    if(choice.getQuestion().isSubjective()){
                        // Subjective questions send the question's own answer rather than the
                        // user's selection.
                        jobj.put("answer", choice.getQuestion().getAnswer());
                    } else {
                        jobj.put("answer", choice.getSelected());
                    }

					jobj.put("knowledgecodes", choice.getQuestion()
							.getKnowledgeCodes());
					jobj.put("costtime", choice.getCountDown());
					// Read through the per-course cache key, so it is -1 when no bank was cached
					// for the current course.
					jobj.put("resourcetype", CacheHelper.getInteger(
							app.getApplicationContext(), CacheHelper.BANK));
					// Result code: 0 for subjective questions, 20 when isCorrect holds, 10
					// otherwise.
					if(choice.getQuestion().isSubjective()){
						jobj.put("result", 0);
					} else if (choice.isCorrect()) {
						jobj.put("result", 20);
					} else {
						jobj.put("result", 10);
					}
					
					jobj.put("userid", app.getCurrentUser().getUserID());
					jobj.put("username", app.getCurrentUser().getUserName());
					jobj.put("nickname", app.getCurrentUser().getNickName());

					String response = app.getServer().doCommand(
							Verb.POST,
							"/Handler/ApiHandler.ashx?action=answer-save", jobj);
					if (!TextUtils.isEmpty(response))
						if (response.equals("{}"))
							return true;
					error++;
					if (error >= MAXERRORCOUNT)
						return false;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}


}
