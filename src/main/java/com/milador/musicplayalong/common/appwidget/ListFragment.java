/*
 * Base fragment that can load an entity named by the "extra_id" argument and then a list built
 * from it. onViewCreated starts loadEntity and marks the entity as loading; a subclass reports
 * back through onLoadedEntity, which stores the entity and loads the list. When
 * initListDataAfterResume is set, onResume also loads the list unless the entity is still loading
 * or a list has already arrived. The base load and parameter methods do nothing and return null,
 * leaving the requests to subclasses.
 */
package com.milador.musicplayalong.common.appwidget;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.milador.lib.ui.MiladorBaseFragment;

import java.util.List;

public abstract class ListFragment<E, T> extends MiladorBaseFragment {
    private boolean initListDataAfterResume;
    /**
     * Set only by onLoadedListData, and only when initListDataAfterResume is on and a non-empty
     * list arrived.
     */
    private boolean listInited;

    private E entity;
    private boolean isEntityLoading;

    protected ListFragment() {
        super();
    }

    public boolean isInitListDataAfterResume() {
        return initListDataAfterResume;
    }

    public void setInitListDataAfterResume(boolean initListDataAfterResume) {
        this.initListDataAfterResume = initListDataAfterResume;
    }

    public E getEntity() {
        return this.entity;
    }

    public void setEntity(E entity) {
        this.entity = entity;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipping while the entity loads avoids a request made before the entity is set;
        // onLoadedEntity starts that request instead.
        if (isInitListDataAfterResume() && !isEntityLoading && !listInited) {
            loadListData(createLoadDataParameters(getEntity()));
        }
    }

    public static class LoadDataParamBuilder<E> {
        private E entity;
        private String tabName;
        private String[] filters;

        public LoadDataParamBuilder setEntity(E entity) {
            this.entity = entity;
            return this;
        }

        public LoadDataParamBuilder setFilters(String[] filters) {
            this.filters = filters;
            return this;
        }

        public LoadDataParamBuilder setTabName(String tabName) {
            this.tabName = tabName;
            return this;
        }

        public LoadDataParameters<E> build() {
            LoadDataParameters<E> p = new LoadDataParameters<>(this.entity, this.tabName, this.filters);
            // Clearing the fields lets one builder produce several parameter sets without earlier
            // values carrying over.
            this.entity = null;
            this.tabName = null;
            this.filters = null;
            return p;
        }
    }

    protected LoadDataParameters<E> createLoadDataParameters(E entity, String... filters) {
        return null;
    }

    public static class LoadDataParameters<E> {
        public final E entity;
        public final String tabName;
        public final String[] filters;

        public LoadDataParameters(E entity, String tabName, String[] filters) {
            this.entity = entity;
            this.tabName = tabName;
            this.filters = filters;
        }
    }

    protected void loadListData(LoadDataParameters<E> parameters) {

    }

    protected void onLoadedListFailure(String tabName, String code) {
    }

    protected void onLoadedListData(String tabName, List<T> dataList) {
        if (isInitListDataAfterResume() && !listInited) {
            // A null or empty list leaves listInited false, so the next onResume asks for the list
            // again.
            if (dataList != null && !dataList.isEmpty()) {
                listInited = true;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String id = getEntityId();
        if (!TextUtils.isEmpty(id)) {
            // With no id in the arguments the entity stays unset and not loading, so onResume, if
            // the flag is set, loads the list with a null entity.
            isEntityLoading = true;
            loadEntity(id);
        }
    }

    protected void loadEntity(String id) {
    }

    protected void onLoadedEntity(E result) {
        setEntity(result);
        isEntityLoading = false;

        if (isInitListDataAfterResume() && !listInited) {
            loadListData(createLoadDataParameters(getEntity()));
        }
    }

    public String getTabTitle() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            return bundle.getString("extra_title", null);
        }
        return null;
    }

    public String getEntityId() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            return bundle.getString("extra_id", null);
        }
        return null;
    }

}
