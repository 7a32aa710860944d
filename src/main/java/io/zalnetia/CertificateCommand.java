/*
 * Implements the on-prem certificate menu: navigate runs list, create or remove after validating
 * their options and reports any other word as unknown. Create reads an X.509 certificate from a
 * file, re-encodes it as PEM and sends it under a name to /api/certificates; remove resolves the
 * name to an id through CliApi.findCertificate before sending; list prints either the raw JSON
 * array or a two-column name and expiry table.
 */
package io.zalnetia;

import io.zalnetia.cli.CLIClient;
import io.zalnetia.cli.CliApi;
import io.zalnetia.cli.console.CommandArgs;
import io.zalnetia.cli.console.GroupType;
import io.zalnetia.cli.console.ParamType;
import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.ExpiringIdentity;
import io.zalnetia.common.model.NamedCertificate;
import io.zalnetia.common.util.PemUtil;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

public class CertificateCommand extends ConsoleMenu {

  public CertificateCommand(CLIClient client) {
    super(client);
  }

  @Override
  public GroupType getGroupType() {
    return GroupType.CERTIFICATES;
  }

  @Override
  public String getName() {
    return joinPath("on-prem", "certificates");
  }

  @Override
  public ConsoleMenu navigate(String[] args, int start) {
    // The base menu is tried first; only when it returns null is the word matched against the
    // certificate commands.
    ConsoleMenu next = super.navigate(args, start);
    if (next != null) {
      return next;
    }
    String name = args[start].toLowerCase();
    CommandArgs commandArgs = CommandArgs.parse(args, start + 1);
    switch (name) {
      case "list":
        commandArgs.validate("--json-output", ParamType.BOOLEAN_TYPE);
        listCertificates(commandArgs);
        return this;
      case "create":
        commandArgs.validate("--path", ParamType.STRING_TYPE, "--name", ParamType.STRING_TYPE, "--json-output", ParamType.BOOLEAN_TYPE);
        createCertificate(commandArgs);
        return this;
      case "remove":
        commandArgs.validate("--name", ParamType.STRING_TYPE);
        removeCertificate(commandArgs);
        return this;
    }
    client.printLine("Unknown command '%s'", name);
    return this;
  }

  /**
   * With --json-output the server's array is printed unchanged; otherwise the certificates are
   * fetched through CliApi and laid out as a table.
   */
  private void listCertificates(CommandArgs commandArgs) {
    Boolean jsonOutput = commandArgs.getOrNull("--json-output");
    if (jsonOutput == Boolean.TRUE) {
      client.sendRequest("/api/certificates", (List) null, response -> {
        client.printJsonArray(response.toJsonArray());
      });
    } else {
      List<ExpiringIdentity> certificates = CliApi.listCertificates(client);
      // An empty list prints a message instead of a table with only its header row.
      if (certificates.isEmpty()) {
        client.print("No certificate found");
      } else {
        TextTable textTable = new TextTable(2);
        textTable.addCell("Name").addCell("Expires at").endRow();
        for (ExpiringIdentity cert : certificates) {
          cert.writeReport(textTable);
        }
        client.print(textTable.toString());
      }
    }
  }


  private void createCertificate(CommandArgs commandArgs) {
    try {
      String path = commandArgs.get("--path");
      String name = commandArgs.get("--name");
      Boolean jsonOutput = commandArgs.getOrNull("--json-output");

      // The file is parsed into an X509Certificate and written back as PEM, so only what PemUtil
      // could read as a certificate is sent.
      X509Certificate certificate = PemUtil.readCertificateFile(path);
      String pem = PemUtil.certificateToPem(certificate);

      NamedCertificate namedCertificate = new NamedCertificate(name, pem);
      // With --json-output the server's reply object is printed; otherwise only a confirmation
      // line.
      client.sendMessage("/api/certificates", namedCertificate.toJson(), result -> {
        if (jsonOutput == Boolean.TRUE) {
          client.printJsonObject(result.toJsonObject());
        } else {
          client.print("Certificate added");
        }
      });
    } catch (IOException e) {
      // Any IOException while reading --path ends here before a request is sent; --name is read
      // inside the same try, before the file.
      client.printLine("Cannot load certificate");
    }
  }

  private void removeCertificate(CommandArgs commandArgs) {
    String name = commandArgs.get("--name");
    // The keystore is searched by name; the request path uses the identity's id, not the name the
    // user typed.
    ExpiringIdentity identity = CliApi.findCertificate(client, name);
    if (identity == null) {
      client.printLine("Certificate '%s' not found", name);
    } else {
      String id = identity.getId();
      client.sendRequest("/api/certificates/" + id, response -> {
        client.print("Certificate removed");
      });
    }
  }

  @Override
  protected List<String> getHelpItems() {
    // Each command or option line is followed by its description line.
    List<String> list = new LinkedList<>();
    list.add("exit");
    list.add("go back to on-prem menu");
    list.add("quit");
    list.add("quit CLI");
    list.add("create");
    list.add("add certificate with name into keystore");
    list.add("  --path <path>");
    list.add("certificate path on disk (required)");
    list.add("  --name <name>");
    list.add("certificate name in keystore (required)");
    list.add("  --json-output");
    list.add("convert output to json");
    list.add("list");
    list.add("list keystore content");
    list.add("  --json-output");
    list.add("convert output to json");
    list.add("remove");
    list.add("remove certificate from keystore");
    list.add("  --name <name>");
    list.add("certificate name in keystore (required)");
    return list;
  }
}
