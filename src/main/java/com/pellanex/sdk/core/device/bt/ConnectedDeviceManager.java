/*
 * Keeps the process-wide list of connected Bluetooth devices and which one is master, with every
 * list access guarded by one lock. addDevice merges by device id and demotes the others when the
 * added device is master; setMasterDevice and setMasterDeviceByDeviceId promote one device and
 * mark the rest slave. getMasterDevice falls back to the first device when none is marked master,
 * and the list getters return copies so callers can iterate without the lock.
 */
package com.pellanex.sdk.core.device.bt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectedDeviceManager {
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ConnectedDeviceManager instance;
    private final List<BluetoothDeviceBean> deviceList = new ArrayList();
    private final Object lock = new Object();

    private ConnectedDeviceManager() {
    }

    public static ConnectedDeviceManager getInstance() {
        if (instance == null) {
            synchronized (ConnectedDeviceManager.class) {
                if (instance == null) {
                    instance = new ConnectedDeviceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Builds a new MASTER bean with the fixed id "mobile device" on every call; it is never added
     * to the list.
     */
    public BluetoothDeviceBean getMobileDevice() {
        return new BluetoothDeviceBean("mobile device", BluetoothDeviceType.MASTER);
    }

    /**
     * Null beans are ignored. A bean whose id matches a listed one updates that entry's name and
     * type instead of being added, and a null id always appends. Example: if listed id A is
     * MASTER, addDevice of id A with no type sets its type to null and then to SLAVE.
     */
    public void addDevice(BluetoothDeviceBean bluetoothDeviceBean) {
        if (bluetoothDeviceBean == null) {
            return;
        }
        synchronized (this.lock) {
            String str = bluetoothDeviceBean.getDeviceId();
            BluetoothDeviceBean bluetoothDeviceBean2 = null;
            if (str != null) {
                Iterator<BluetoothDeviceBean> it = this.deviceList.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    BluetoothDeviceBean next = it.next();
                    if (next != null && str.equals(next.getDeviceId())) {
                        bluetoothDeviceBean2 = next;
                        break;
                    }
                }
            }
            BluetoothDeviceBean bluetoothDeviceBean3 = bluetoothDeviceBean2 != null ? bluetoothDeviceBean2 : bluetoothDeviceBean;
            if (bluetoothDeviceBean2 != null) {
                bluetoothDeviceBean3.setDeviceName(bluetoothDeviceBean.getDeviceName());
                bluetoothDeviceBean3.setDeviceType(bluetoothDeviceBean.getDeviceType());
            } else {
                this.deviceList.add(bluetoothDeviceBean3);
            }
            // A missing type defaults to SLAVE, including when an update copied in null.
            if (bluetoothDeviceBean3.getDeviceType() == null) {
                bluetoothDeviceBean3.setDeviceType(BluetoothDeviceType.SLAVE);
            }
            // Only one device may be master at a time
            if (bluetoothDeviceBean3.getDeviceType() == BluetoothDeviceType.MASTER) {
                for (BluetoothDeviceBean bluetoothDeviceBean4 : this.deviceList) {
                    if (bluetoothDeviceBean4 != null && bluetoothDeviceBean4 != bluetoothDeviceBean3) {
                        bluetoothDeviceBean4.setDeviceType(BluetoothDeviceType.SLAVE);
                    }
                }
            }
        }
    }

    /**
     * Matches by object identity, since the bean does not override equals; a different bean with
     * the same id is not removed, which removeDeviceByDeviceId handles.
     */
    public void removeDevice(BluetoothDeviceBean bluetoothDeviceBean) {
        synchronized (this.lock) {
            this.deviceList.remove(bluetoothDeviceBean);
        }
    }

    /**
     * Removes the first entry with this id and returns it, or returns null when none matches or
     * str is null.
     */
    public BluetoothDeviceBean removeDeviceByDeviceId(String str) {
        if (str == null) {
            return null;
        }
        synchronized (this.lock) {
            for (int i = 0; i < this.deviceList.size(); i++) {
                BluetoothDeviceBean bluetoothDeviceBean = this.deviceList.get(i);
                if (bluetoothDeviceBean != null && str.equals(bluetoothDeviceBean.getDeviceId())) {
                    this.deviceList.remove(i);
                    return bluetoothDeviceBean;
                }
            }
            return null;
        }
    }

    /**
     * Shallow copy: the list is new but holds the same beans, so changing a bean's role still
     * affects this manager.
     */
    public List<BluetoothDeviceBean> getDeviceList() {
        ArrayList arrayList;
        synchronized (this.lock) {
            arrayList = new ArrayList(this.deviceList);
        }
        return arrayList;
    }

    public int getConnectedDeviceCount() {
        int size;
        synchronized (this.lock) {
            size = this.deviceList.size();
        }
        return size;
    }

    /**
     * Returns the first MASTER bean; if none is marked, the first device in insertion order; null
     * only when the list is empty.
     */
    public BluetoothDeviceBean getMasterDevice() {
        synchronized (this.lock) {
            if (!this.deviceList.isEmpty()) {
                for (BluetoothDeviceBean bluetoothDeviceBean : this.deviceList) {
                    if (bluetoothDeviceBean.getDeviceType() == BluetoothDeviceType.MASTER) {
                        return bluetoothDeviceBean;
                    }
                }
                return this.deviceList.get(0);
            }
            return null;
        }
    }

    /**
     * Every listed bean is rewritten: the matching id becomes MASTER and all others SLAVE, so an
     * unknown id leaves no master and returns false, after which getMasterDevice falls back to the
     * first device.
     */
    public boolean setMasterDeviceByDeviceId(String str) {
        if (str == null) {
            return false;
        }
        synchronized (this.lock) {
            boolean z = false;
            for (BluetoothDeviceBean bluetoothDeviceBean : this.deviceList) {
                if (bluetoothDeviceBean != null) {
                    if (str.equals(bluetoothDeviceBean.getDeviceId())) {
                        bluetoothDeviceBean.setDeviceType(BluetoothDeviceType.MASTER);
                        z = true;
                    } else {
                        bluetoothDeviceBean.setDeviceType(BluetoothDeviceType.SLAVE);
                    }
                }
            }
            return z;
        }
    }

    /**
     * Adds the bean unless it or a bean with its id is already listed, then releases the lock and
     * promotes by id. A bean with a null id can still be added, but
     * setMasterDeviceByDeviceId(null) returns false, so no role changes.
     */
    public boolean setMasterDevice(BluetoothDeviceBean bluetoothDeviceBean) {
        if (bluetoothDeviceBean == null) {
            return false;
        }
        synchronized (this.lock) {
            boolean z = false;
            Iterator<BluetoothDeviceBean> it = this.deviceList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                BluetoothDeviceBean next = it.next();
                if (next == bluetoothDeviceBean || (next != null && bluetoothDeviceBean.getDeviceId() != null && bluetoothDeviceBean.getDeviceId().equals(next.getDeviceId()))) {
                    z = true;
                    break;
                }
            }
            if (!z) {
                this.deviceList.add(bluetoothDeviceBean);
            }
        }
        return setMasterDeviceByDeviceId(bluetoothDeviceBean.getDeviceId());
    }

    /**
     * Collects SLAVE beans into a new list, skipping beans with any other role.
     */
    public List<BluetoothDeviceBean> getSlaveDevices() {
        ArrayList arrayList = new ArrayList();
        synchronized (this.lock) {
            for (BluetoothDeviceBean bluetoothDeviceBean : this.deviceList) {
                if (bluetoothDeviceBean.getDeviceType() == BluetoothDeviceType.SLAVE) {
                    arrayList.add(bluetoothDeviceBean);
                }
            }
        }
        return arrayList;
    }
}
