// Data of the model. The files in data/ are loaded before those in spec/js.
const GREETED = ["World", "Provengo"];
