package ru.ixleria.virtualcardlib;

import android.content.Context;

/**
 * Рабочее пространство: настройки, карты, ридеры, инфраструктуры, пары и связи приложения.
 */
public class UemWorkspace {

    /**
     * The readers' 32-byte Curve25519 public key. The real value can't be had: this is this
     * project's placeholder, and the private half of its pair is kept only by the reader stand-in
     * in stubs/host.
     */
    static final byte[] KEY_PUB_R_32 = UemHelper.hexStringToByteArray(
            "0128F08E03EA0B732FC7F3896452EE3D35D73546D0893531CBBD7348A1FD9314");

    private final UemSettings _settings = new UemSettings();
    private final UemVirtualCards _virtualCards = new UemVirtualCards();
    private final UemReaders _readers = new UemReaders();
    private final UemInfrastructures _infrastructures = new UemInfrastructures();
    private final UemReaderPairs _readerPairs = new UemReaderPairs();
    private final UemInfrastructureLinks _infrastructureLinks = new UemInfrastructureLinks();
    /**
     * The QR part receives this workspace and has no init step here.
     */
    private final UemQR _qr = new UemQR(this);

    /**
     * Every part except the QR one is initialised with the same context. Their getters are usable
     * only after this call.
     */
    public void init(Context context){
        _settings.init(context);
        _virtualCards.init(context);
        _readers.init(context);
        _infrastructures.init(context);
        _readerPairs.init(context);
        _infrastructureLinks.init(context);
    }

    public UemSettings getSettings(){ return _settings; }

    public UemVirtualCards getVirtualCards(){ return _virtualCards; }

    public UemReaders getReaders(){ return _readers; }

    public UemInfrastructures getInfrastructures(){ return _infrastructures; }

    public UemReaderPairs getReaderPairs(){ return _readerPairs; }

    public UemInfrastructureLinks getInfrastructureLinks(){ return _infrastructureLinks; }

    public UemQR getQR(){ return _qr; }

    /**
     * The installation UUID is read from settings on every call and is not cached here.
     */
    public String getCurrentInstallationUUID(){ return _settings.loadInstallationUUID(); }
}
