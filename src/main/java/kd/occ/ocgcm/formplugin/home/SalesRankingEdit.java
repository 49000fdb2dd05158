/*
 * Embeds the form ocgcm_salesranking in this card's content container and passes it the card's
 * datarange and orderby values as custom parameters. It embeds the form when new data is created
 * and again after every property change, so the embedded page is rebuilt with the current
 * selections.
 */
package kd.occ.ocgcm.formplugin.home;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.portal.pluginnew.GridCardPlugin;

/**
 * 营业员发券排行集成文件
 *
 */
public class SalesRankingEdit extends GridCardPlugin {


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		showView();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Any field change re-runs showView, so the embedded form is opened again with fresh
		// parameters rather than updated in place.
		showView();
	}

	/**
	 * 嵌入页面
	 */
	private void showView() {
		// 构造要传递的参数
		FormShowParameter param = new FormShowParameter();
		param.setFormId("ocgcm_salesranking");
		param.getOpenStyle().setShowType(ShowType.InContainer);
		param.getOpenStyle().setTargetKey("content");
		param.setCustomParams(buildParam());
		getView().showForm(param);

	}

	/**
	 * 构造自定义参数
	 * 
	 * @return
	 */
	private Map<String, Object> buildParam() {
		Map<String, Object> result = new HashMap<>(0);
		// toString on getValue throws if either field is empty, so both must hold a value before
		// the view is built.
		String datarange = getModel().getValue("datarange").toString();
		String orderby = getModel().getValue("orderby").toString();
		result.put("datarange", datarange);
		result.put("orderby", orderby);
		return result;
	}
}
