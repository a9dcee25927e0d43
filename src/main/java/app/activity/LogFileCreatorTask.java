/*
 * Runnable started behind the busy dialog; it writes the report log and stores the file, or null,
 * in the listener's shared one-slot array.
 */
package app.activity;

class LogFileCreatorTask implements Runnable {
    final AttachLogListener listener;

    LogFileCreatorTask(AttachLogListener attachLogListener) {
        this.listener = attachLogListener;
    }

    @Override
    public void run() {
        this.listener.files[0] = ErrorPresenter.writeLogFile(this.listener.presenter.getActivity(), this.listener.deviceInfo, this.listener.actionInfo, this.listener.extraInfo);
    }

}
