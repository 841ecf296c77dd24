// Stand-in for the Cosmic platform's IFormPlugin: a plug-in of a form, told of the form's events.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

public interface IFormPlugin {

    void setView(IFormView view);

    default void initialize() {
    }

    default void registerListener(EventObject e) {
    }

    default void preOpenForm(PreOpenFormEventArgs e) {
    }

    default void afterCreateNewData(EventObject e) {
    }

    default void beforeBindData(EventObject e) {
    }

    default void afterBindData(EventObject e) {
    }

    default void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    default void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    default void closedCallBack(ClosedCallBackEvent e) {
    }

    default void confirmCallBack(MessageBoxClosedEvent e) {
    }

    default void destory() {
    }

    default void onGetControl(OnGetControlArgs e) {
    }
}
