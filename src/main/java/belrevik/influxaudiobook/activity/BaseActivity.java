package belrevik.influxaudiobook.activity;

import belrevik.influxaudiobook.model.base.AbstractActivity;

/**
 * An activity with a layout and no fragment container.
 */
public abstract class BaseActivity extends AbstractActivity {

    public BaseActivity(int layoutId) {
        super(layoutId, 0);
    }
}
