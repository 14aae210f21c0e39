package com.calravio.bl;

import com.calravio.app.KKException;
import com.calravio.appif.KKEngIf;

import org.apache.commons.logging.Log;

/**
 * The base of the managers: the engine that they belong to, and the managers that they use
 */
public class BaseMgr
{
    private KKEngIf eng;

    private LanguageMgr langMgr;

    private CategoryMgr catMgr;

    private ManufacturerMgr manuMgr;

    private ConfigurationMgr configMgr;

    /**
     * @param eng
     *            the engine that the manager belongs to
     * @param log
     *            the log of the manager, which it keeps itself
     */
    protected void init(KKEngIf eng, Log log)
    {
        // Every manager gets its engine here, so the helper managers below share it.
        this.eng = eng;
    }

    protected KKEngIf getEng()
    {
        return eng;
    }

    /**
     * @return the id of the engine's store
     * @throws KKException
     */
    protected String getStoreId() throws KKException
    {
        return eng.getStoreId();
    }

    /**
     * @return 0 single store mode, 2 multi-store mode
     */
    protected int getMode()
    {
        return eng.getMode();
    }

    /**
     * The helper managers are made on first use and reused on every later call. Each holds the
     * same engine as this manager.
     */
    protected LanguageMgr getLangMgr()
    {
        if (langMgr == null)
        {
            langMgr = new LanguageMgr(eng);
        }
        return langMgr;
    }

    protected CategoryMgr getCatMgr()
    {
        if (catMgr == null)
        {
            catMgr = new CategoryMgr(eng);
        }
        return catMgr;
    }

    protected ManufacturerMgr getManuMgr()
    {
        if (manuMgr == null)
        {
            manuMgr = new ManufacturerMgr(eng);
        }
        return manuMgr;
    }

    protected ConfigurationMgr getConfigMgr()
    {
        if (configMgr == null)
        {
            configMgr = new ConfigurationMgr(eng);
        }
        return configMgr;
    }
}
