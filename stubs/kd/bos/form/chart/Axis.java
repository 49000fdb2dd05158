// Stand-in for the host platform: a chart axis; keeps its name and categories for the host.
// Its look goes to a renderer, which the stand-in does not have.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

public class Axis {

    public final String name;
    public List<String> categorys = new ArrayList<>();

    public Axis(String name) {
        this.name = name;
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = categorys;
    }

    public void setPosition(Position position) {
    }

    public void setPropValue(String key, Object value) {
    }
}
