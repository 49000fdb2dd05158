/*
 * Drives the ticket-making popup. Clicking start caches the start flag and progress "0", then
 * saves tickets for the bill id passed by the opener in one transaction. It caches the ticket
 * count and the first and last ticket numbers, then submits MyTask to move the cached progress up
 * to 100. The progress bar calls onProgress, which reads that value and, at 100 or more, shows the
 * result and disables start. Closing is refused while progress is cached and below 100. At 100 the
 * cached "first,last" string is returned to the parent. The page cache is the only state shared
 * between this plugin and the worker thread.
 */
package kd.occ.ocgcm.formplugin.ticketsmake;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.OperationException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.enums.TicketFlowOperTypeEnum;
import kd.occ.ocbase.common.pojo.TicketFlowParamVO;
import kd.occ.ocbase.common.pojo.TicketsInfoVO;
import kd.occ.ocbase.common.thread.IThreadPoolAdapter;
import kd.occ.ocbase.common.thread.ThreadPoolAdapterFactory;
import kd.occ.ocdbd.business.helper.TicketActionFlowHelper;
import kd.occ.ocdbd.business.helper.ticket.TicketsInfoHelper;

public class TicketMakeProcessFormPlugin extends AbstractFormPlugin implements ProgresssListener {

	private static final String KEY_BTNSTART = "btnstart";
	private static final String KEY_BTNCLOSE = "btnclose";
	private static final String KEY_PROGRESSBAR = "progressbarap";
	public static final String CACHEKEY_PROGRESS = "progress";
	public static final String CACHEKEY_STARTPROGRESS = "startprogress";
	public static final String KEY_SIZE = "size";
	public static final String KEY_FID = "fid";
	public static final String KEY_RULEID = "ruleid";
	public static final String KEY_RETURN = "returnvalue";

	/**
	 * Static, so one pool serves every instance of this plugin; each start submits one MyTask to
	 * it.
	 */
	private static IThreadPoolAdapter threadPool = ThreadPoolAdapterFactory.create("occ",
			"TicketMakeProcessThread", 0, 1, true);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);

		// Makes the bar call onProgress, which is how the cached progress reaches the screen.
		progressBar.addProgressListener(this);
		this.addClickListeners(new String[] { KEY_BTNSTART, KEY_BTNCLOSE });
	}
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		
		// Stamps the current request user and current server time as creator and create date.
		this.getView().getModel().setValue("createid", RequestContext.get().getUserName());
		this.getView().getModel().setValue("createdate", TimeServiceHelper.now());
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control source = (Control) evt.getSource();
		if (StringUtils.equals(KEY_BTNSTART, source.getKey())) {
			// 判断是否已经开始制卷
			if (getPageCache().get(CACHEKEY_PROGRESS) != null) {
				// A cached progress entry means start already ran in this page. It is removed only
				// when saving throws an OperationException, which lets a failed run be started
				// again.
				this.getView().showTipNotification(ResManager.loadKDString("礼券制作过程中，请勿重复操作", "TicketMakeProcessFormPlugin_0", "occ-ocgcm-formplugin", new Object[0]));
			} else {
				this.start();
			}
		} else if (StringUtils.equals(KEY_BTNCLOSE, source.getKey())) {
			int progress = 0;
			if (getPageCache().get(CACHEKEY_PROGRESS) != null) {
				// The cached value is always a decimal string written by start or MyTask, so
				// parsing it yields 0 to 100.
				progress = Integer.parseInt(getPageCache().get(CACHEKEY_PROGRESS));
				if (progress < 100) {
					this.getView().showTipNotification(ResManager.loadKDString("礼券制作过程中，无法关闭", "TicketMakeProcessFormPlugin_1", "occ-ocgcm-formplugin", new Object[0]));
				} else
				{
					// Returns the cached "first,last" string. It is null when no tickets were
					// made, because setCallback stores nothing for an empty list.
					this.getView().returnDataToParent(getPageCache().get(KEY_RETURN));
					this.getView().close();
				}
			} else {
				
				// Progress was never cached, so nothing was made and the window closes without
				// return data.
				this.getView().close();
			}
		}
	}
	/**
	 * 完成制作或关闭退出时返回面板
	 */
	public void beforeClosed(BeforeClosedEvent e) {
		int progress = 0;
		if (getPageCache().get(CACHEKEY_PROGRESS) != null) {
			progress = Integer.parseInt(getPageCache().get(CACHEKEY_PROGRESS));
			// Applies the close-button rule to every way of closing. Exactly 100 returns the
			// range, and any lower value cancels the close.
			if (progress == 100) {
				this.getView().returnDataToParent(getPageCache().get(KEY_RETURN));
			}else
			{
				 
				e.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("礼券制作过程中，无法关闭", "TicketMakeProcessFormPlugin_1", "occ-ocgcm-formplugin", new Object[0]));
			 
				return;
			}
		}
	}
	@Override
	public void onProgress(ProgressEvent event) {
		// 判断是否已经开始制卷
		String startProgress = getPageCache().get(CACHEKEY_STARTPROGRESS);
		// Until start has set the flag, the bar stays at 0 whatever progress is cached.
		if (StringUtils.isBlank(startProgress)) {
			event.setProgress(0);
			return;
		}
		int progress = 0;
		// 获取制作进度
		String cacheProgress = getPageCache().get(CACHEKEY_PROGRESS);
		// A missing or blank progress value leaves progress at 0.
		if (StringUtils.isNotBlank(cacheProgress))
			progress = Integer.parseInt(cacheProgress);
		// 执行结束后的操作
		if (progress >= 100) {

			// Runs on every poll that reads 100 or more, so the tips text is rewritten each time.
			this.afterProgress();
		}

		event.setProgress(progress);

	}

	/**
	 * The size is cached by startMakeCard before MyTask is submitted, so it is present once
	 * progress reaches 100. For example, size 20 gives the completion text with 【20】; size 0 gives
	 * the failure text with 【0】.
	 */
	private void afterProgress() {
		// 执行结束后的操作
		// 显示本次制卷总数
		int size = Integer.parseInt(getPageCache().get(KEY_SIZE));
	 
		if(size>0)
		{
			
			this.getModel().setValue("tips",
					ResManager.loadKDString("本次制券完成,总共制作礼券【","TicketMakeProcessFormPlugin_2", "occ-ocgcm-formplugin", new Object[0]) + size + ResManager.loadKDString("】张", "TicketMakeProcessFormPlugin_3", "occ-ocgcm-formplugin", new Object[0]));
			this.getView().updateView("tips");
		}else {
			this.getModel().setValue("tips",
					ResManager.loadKDString("本次制券失败,总共制券【","TicketMakeProcessFormPlugin_4", "occ-ocgcm-formplugin", new Object[0]) + size + ResManager.loadKDString("】张", "TicketMakeProcessFormPlugin_3", "occ-ocgcm-formplugin", new Object[0]));
			this.getView().updateView("tips");
			
		}
		
		// Disables start so a finished window cannot make a second batch.
		this.getView().setEnable(Boolean.FALSE, new String[] { KEY_BTNSTART });

	}
	private void start() {
		// 开始制卷
		ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);

		progressBar.start();
		// 设置初始值为0
		progressBar.setPercent(0, ResManager.loadKDString("开始执行...", "TicketMakeProcessFormPlugin_5", "occ-ocgcm-formplugin", new Object[0]));
		// 显示制卷进度
		this.getModel().setValue("tips",
				ResManager.loadKDString("开始制券.......","TicketMakeProcessFormPlugin_6", "occ-ocgcm-formplugin", new Object[0]));
		this.getView().updateView("tips");
		// 设置缓存
		getPageCache().put(CACHEKEY_STARTPROGRESS, "true");
		// Cached before the synchronous save, so a second click made meanwhile is refused by
		// click.
		getPageCache().put(CACHEKEY_PROGRESS, "0");
		// 开始制卷
		startMakeCard();
		// Page id and context are captured here because MyTask reaches this window only through
		// the page cache.
		MyTask myTask = new MyTask(RequestContext.get(), this.getView().getPageId());
		threadPool.execute(myTask, "TicketMakeProcessThread");
	}
	// 制卷
	private void startMakeCard() {
		// 获取fid
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// Set by the opening bill form as its primary key. The cast assumes that form passed a
		// Long.
		Long fid = (Long) formShowParameter.getCustomParam(KEY_FID);

		this.getModel().setValue("tips", ResManager.loadKDString("开始制作礼券","TicketMakeProcessFormPlugin_7", "occ-ocgcm-formplugin", new Object[0]));
		// 开启事务
		List<TicketsInfoVO> ticketsInfoVOS;
		int vosize ;
		// Rollback is marked for an empty result or an OperationException. On the exception the
		// progress is cleared, so start can run again and the window can close; it is rethrown,
		// so nothing below runs.
		try (TXHandle txHandle = TX.required("ocgcm_ticketmake_view")) {

			// 根据单据的规则和生成数量调用制卷方法
			try {

				// Wraps the single bill id, since the helper accepts a list of bill ids.
				List<Long> billIdList = new ArrayList<Long>(1);
				billIdList.add(fid);
				 
				// 保存礼券信息
                ticketsInfoVOS = TicketsInfoHelper.saveTicketsInfo(billIdList, "ocgcm_ticketsmake", "");
				vosize = ticketsInfoVOS.size();
				// After marking rollback the code goes on. The flow call gets an empty id list,
				// and size 0 is cached later for afterProgress to report.
				if (vosize == 0) {
					txHandle.markRollback();
				}
				// 礼券动态
				List<Long> ticketids = new ArrayList<Long>(vosize);
				for (TicketsInfoVO ticketsInfoVO : ticketsInfoVOS) {
					ticketids.add(ticketsInfoVO.getId());
				}
				TicketFlowParamVO ticketFlowParamVO = new TicketFlowParamVO();
				ticketFlowParamVO.setBillIdList(ticketids);
				ticketFlowParamVO.setOperType(TicketFlowOperTypeEnum.TICKET_MAKE);
				ticketFlowParamVO.setBillFormId("ocgcm_ticketsmake");
				// Writes one ticket-make flow record per saved ticket id inside the same
				// transaction.
				TicketActionFlowHelper.saveTicketActionFLow(ticketFlowParamVO);

			} catch (OperationException e) {
				txHandle.markRollback();
				getPageCache().remove(CACHEKEY_PROGRESS);
				throw e;
			}

		} 
		// Runs after the try-with-resources has closed the transaction handle.
		getPageCache().put(KEY_SIZE, String.valueOf(vosize));
		this.setCallback(ticketsInfoVOS);

	}
	private void setCallback(List<TicketsInfoVO> ticketsInfoVOS) {
		// 未生成礼券时没有号段可返回
		if (ticketsInfoVOS.isEmpty()) {
			return;
		}
		// Takes the first and last entries in the order saveTicketsInfo returned them. Numbers
		// "1001" and "1020" give "1001,1020".
		String ticketsstartvalue = ticketsInfoVOS.get(0).getNumber();
		String ticketsendvalue = ticketsInfoVOS.get(ticketsInfoVOS.size() - 1).getNumber();
		String returnvalue = String.join(",", ticketsstartvalue, ticketsendvalue);
		getPageCache().put(KEY_RETURN, returnvalue);
		
	}
}
