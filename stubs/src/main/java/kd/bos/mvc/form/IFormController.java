// Stand-in for the Cosmic platform's IFormController: the service of a view that loads its data (creates the model
// and raises the open events).
package kd.bos.mvc.form;

public interface IFormController {

    void loadData();
}
