# ${projectName}

A Provengo project, created by ${username} on ${date} at ${path}.

- `config/provengo.yml`: the project's configuration.
- `spec/js/`: the model (start with `hello-world.js`).
- `meta-spec/`: the ranking function of `ensemble`, the script writer of `gen-scripts`, the test book of `gen-book`.
- `lib/`, `data/`: code and data the model uses.

Try it:

    provengo sample ${path}
    provengo ensemble ${path}
    provengo gen-scripts ${path}
    provengo gen-book ${path}

${ai}
